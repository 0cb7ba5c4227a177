/*
 * Tests CompositePanel through a stub form item with a fixed validity that counts how often it is
 * asked. The checks cover four things. The panel's view is a ScrollView around a vertical
 * LinearLayout with one child per item, and the owner decorates only that outer view. Validation
 * asks every item even after one fails. Adding an item passes on the panel's owner only when the
 * item has none.
 */
package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import gui.simpleUI.ViewDecorator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompositePanelTest {

    /**
     * Gives a fixed answer from isValid, and checks counts the calls, so a validation loop that
     * stopped at the first failure would leave it at zero.
     */
    private static class Field extends OwnedFormItem {
        private final boolean valid;
        int checks;

        Field(boolean valid) {
            this.valid = valid;
        }

        @Override
        public boolean isValid() {
            checks++;
            return valid;
        }

        @Override
        public View createView(Context ctx) {
            return new TextView(ctx);
        }
    }

    @Test
    public void buildsOneDecoratedScrollingListOfItsItems() {
        List<View> decorated = new ArrayList<>();
        CompositePanel panel = new CompositePanel();
        // The owner is a ViewDecorator; collecting what it receives shows which views the panel
        // hands it.
        panel.setOwner(decorated::add);
        panel.addItem(new Field(true));
        panel.addItem(new Field(true));

        View view = panel.createView(RuntimeEnvironment.getApplication());

        assertTrue(panel.isValid());
        LinearLayout list = (LinearLayout) ((ScrollView) view).getChildAt(0);
        assertEquals(LinearLayout.VERTICAL, list.getOrientation());
        assertEquals(2, list.getChildCount());
        // Only the outer ScrollView reaches the owner, not the items' TextViews.
        assertEquals(Collections.singletonList(view), decorated);
    }

    @Test
    public void validationAsksEveryItemEvenAfterOneFails() {
        Field invalid = new Field(false);
        Field valid = new Field(true);
        CompositePanel panel = new CompositePanel();
        // A panel with no items counts as valid.
        assertTrue(panel.isValid());
        panel.addItem(invalid);
        panel.addItem(valid);

        assertFalse(panel.isValid());
        assertEquals(1, invalid.checks);
        assertEquals(1, valid.checks);
    }

    @Test
    public void addedItemsTakeThePanelOwnerUnlessTheyHaveOne() {
        ViewDecorator panelOwner = view -> { };
        ViewDecorator itemOwner = view -> { };
        CompositePanel panel = new CompositePanel();
        panel.setOwner(panelOwner);
        Field plain = new Field(true);
        Field owned = new Field(true);
        owned.setOwner(itemOwner);

        panel.addItem(plain);
        panel.addItem(owned);

        // An item without an owner takes the panel's owner; an item that already has one keeps it.
        assertSame(panelOwner, plain.getOwner());
        assertSame(itemOwner, owned.getOwner());
    }
}
