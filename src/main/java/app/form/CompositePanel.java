package app.form;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class CompositePanel extends OwnedFormItem {

    private ArrayList items = new ArrayList();

    @Override
    public boolean isValid() {
        boolean result = true;
        for (int i = 0; i < items.size(); i++) {
            // Non-short-circuit &= runs isValid on every child, even after one fails; an empty
            // panel is valid.
            result &= ((FormItem) items.get(i)).isValid();
        }
        return result;
    }

    @Override
    public View createView(Context ctx) {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < items.size(); i++) {
            root.addView(((FormItem) items.get(i)).createView(ctx));
        }
        // A ScrollView takes one direct child, so the items are stacked in one vertical layout
        // wrapped by it.
        ScrollView sv = new ScrollView(ctx);
        sv.addView(root);
        sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (getOwner() != null) {
            // Decoration is applied to the outer scroll view after all children are built.
            getOwner().decorate(sv);
        }
        return sv;
    }

    /**
     * Add the FormItem
     * @param item FormItem to add.
     * If the CompositePanel has an owner, all OwnedFormItems added to this panel
     * will have their owner set to the owner of this CompositePanel.
     */
    public void addItem(FormItem item) {
        // Only items added after the panel has an owner inherit it; earlier items are never
        // updated.
        if (getOwner() != null && item instanceof OwnedFormItem) {
            OwnedFormItem oItem = (OwnedFormItem) item;
            // An owner the item already has is kept, not overwritten.
            if (oItem.getOwner() == null) {
                oItem.setOwner(getOwner());
            }
        }
        items.add(item);
    }
}
