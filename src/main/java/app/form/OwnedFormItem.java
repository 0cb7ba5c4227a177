/*
 * Abstract FormItem base holding a settable ViewDecorator owner, which CompositePanel uses to
 * decorate views.
 */
package app.form;

import gui.simpleUI.ViewDecorator;

public abstract class OwnedFormItem implements FormItem {

    /**
     * Null until set; CompositePanel.addItem fills it only for children that have none.
     */
    private ViewDecorator owner;

    public ViewDecorator getOwner() {
        return owner;
    }

    public void setOwner(ViewDecorator owner) {
        this.owner = owner;
    }
}
