/*
 * Checks StickyPopup's placement, message text, close button, timed fade and checkbox, on a
 * RelativeLayout set as the content of a Robolectric activity. The tests call idle with a number
 * of milliseconds to let the popup's scheduled removal run, then check whether root is still its
 * parent.
 */
package jallemex.netpower.no.jallemex.view;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import jallemex.netpower.no.jallemex.AppTestBase;
import jallemex.netpower.no.jallemex.R;

public class StickyPopupTest extends AppTestBase {

    private Activity host;
    private RelativeLayout root;

    /**
     * A new activity and root for each test, so a popup left attached by one test cannot affect
     * the next.
     */
    @Before
    public void setUpScreen() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        root = new RelativeLayout(host);
        host.setContentView(root);
    }

    @Test
    public void popupAtTheBottomShowsItsMessageAndCloses() {
        StickyPopup popup = new StickyPopup(host);
        popup.setMessage(R.string.FailedToLoadData);
        popup.attachToParent(root, true);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popup.getLayoutParams();
        // The bottom-attached popup is 320 dp wide, cast down to whole pixels: at a density of 1.5
        // that is 480 px.
        assertEquals((int) (320 * host.getResources().getDisplayMetrics().density), params.width);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
        assertEquals(host.getString(R.string.FailedToLoadData), ((TextView) popup.findViewById(R.id.message_TextView)).getText().toString());
        // The checkbox stays hidden until setOptionMessage is called.
        assertEquals(View.GONE, popup.findViewById(R.id.donotShowAgain_CheckBox).getVisibility());

        popup.setTimeout(5000);
        // Closing removes the popup at once.
        popup.findViewById(R.id.close_ImageView).performClick();
        assertNull(popup.getParent());
        // Letting 7000 ms pass, beyond the 5000 ms timeout, checks that the pending timeout firing
        // after the close leaves the popup detached.
        idle(7000);
        assertNull(popup.getParent());
    }

    @Test
    public void popupFadesAwayAfterItsTimeout() {
        StickyPopup popup = new StickyPopup(host);
        popup.attachToParent(root, false);
        // Attached without the bottom flag, the popup spans the parent's full width.
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, popup.getLayoutParams().width);

        popup.setTimeout(1000);
        idle(1000);
        // At exactly the 1000 ms timeout the popup is still attached.
        assertSame(root, popup.getParent());
        idle(1200);
        // By 2200 ms it is gone, so the fade after the timeout completes within 1200 ms.
        assertNull(popup.getParent());
    }

    @Test
    public void checkboxRunsItsCallbackThenThePopupFades() {
        StickyPopup popup = new StickyPopup(host);
        popup.attachToParent(root, true);
        popup.setOptionMessage(R.string.Ok);
        boolean[] clicked = {false};
        popup.setOnCheckBoxClick(v -> clicked[0] = true);

        CheckBox checkBox = popup.findViewById(R.id.donotShowAgain_CheckBox);
        assertEquals(View.VISIBLE, checkBox.getVisibility());
        assertEquals(host.getString(R.string.Ok), checkBox.getText().toString());
        checkBox.performClick();
        assertTrue(clicked[0]);
        // Clicking the checkbox runs the callback but does not remove the popup at once. It fades
        // out within 1200 ms even though no timeout was set.
        assertSame(root, popup.getParent());
        idle(1200);
        assertNull(popup.getParent());
    }
}
