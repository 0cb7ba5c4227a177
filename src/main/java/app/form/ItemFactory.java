/*
 * Builds a FormItem for an activity and parent panel, and exposes a ViewDecorator.
 */
package app.form;

import android.app.Activity;

import gui.simpleUI.ViewDecorator;

public interface ItemFactory {

    public ViewDecorator getUiElement();

    public FormItem createItem(Activity activity, CompositePanel parent);
}
