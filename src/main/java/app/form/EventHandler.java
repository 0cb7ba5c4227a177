/*
 * Callback that receives an event object together with a CompositePanel.
 */
package app.form;

public interface EventHandler {

    public void onEvent(CompositePanel panel, Object event);
}
