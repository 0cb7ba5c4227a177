// Stand-in for gui.simpleUI.ViewDecorator, outside UI code that no registry serves: the one member
// app.form calls, decorate(View), which styles a view built by a form panel.
package gui.simpleUI;

import android.view.View;

public interface ViewDecorator {
    void decorate(View view);
}
