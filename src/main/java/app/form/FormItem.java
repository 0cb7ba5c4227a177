/*
 * Form element contract; CompositePanel ANDs isValid results and stacks created views.
 */
package app.form;

import android.content.Context;
import android.view.View;

public interface FormItem {
    public boolean isValid();
    public View createView(Context ctx);
}
