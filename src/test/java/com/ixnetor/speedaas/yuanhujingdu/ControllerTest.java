/*
 * Checks how MainActivity shows the state that box reports and which frame each control writes:
 * the drive-mode buttons, the level seek bar, the lock and unlock dialogs, throttle learning, the
 * P/R switch, and the red blocks the level bar draws. Each test sets box's reported fields before
 * connected, then acts through clicks, drags, dialog input or frames pushed with notifyApp, and
 * checks toasts, pressed backgrounds, level icons and lastFrame. box.written starts with the two
 * connect frames, so its size shows whether a control wrote anything.
 */
package com.ixnetor.speedaas.yuanhujingdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixnetor.speedaas.R;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The controller's state, drive modes, level, lock, learning, P/R, the level bar. */
public class ControllerTest extends AppTest {
    private boolean pressed(int viewId) {
        View button = activity.findViewById(viewId);
        // A button counts as pressed only when its background was made from ic_btn_press; a null
        // background counts as not pressed.
        return button.getBackground() != null
                && shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.ic_btn_press;
    }

    /** Drags the seek bar's thumb to this part of its width and lets go. */
    private void drag(float part) {
        // At part 1 the touch lands on the right edge and at 0 on the left edge; a down and an up
        // at the same spot set the progress there and count as a release.
        float x = part * activity.seekBar.getWidth();
        float y = activity.seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private void typePassword(String... digits) {
        View dialog = activity.alertDialogLock.getWindow().getDecorView();
        int[] ids = {R.id.edit_pwd_1, R.id.edit_pwd_2, R.id.edit_pwd_3};
        for (int i = 0; i < digits.length; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(digits[i]);
        }
        // Passing fewer digits leaves the later boxes empty, which the dialog must reject.
        dialog.findViewById(R.id.iv_ok).performClick();
        settle();
    }

    @Test
    public void reportedStateIsShownAndShortFramesIgnored() {
        box.mode = 2;
        // Mode 2 shows as sport plus and reads levels[1], while race reads levels[0].
        box.levels[1] = 4;
        box.system = 1;
        connected();
        assertTrue(pressed(R.id.btn_sport_plus));
        assertLevel(4);
        assertEquals(R.drawable.ic_r, icon(R.id.iv_mode));
        // Neither pushed frame, the nine-byte one or the two-byte one, changes the mode or the
        // level.
        box.notifyApp(0xc0, 0xf0, 0xf1, 1, 9, 9, 9, 9, 9);
        box.notifyApp(0xc0, 0xf0);
        settle();
        assertEquals(2, activity.mode);
        assertLevel(4);
    }

    @Test
    public void modeButtonsWriteTheModeFrame() {
        box.levels[0] = 3;
        connected();
        click(R.id.btn_race);
        assertEquals("c0f0f1010300c0", lastFrame());
        assertEquals("Successfully switched race mode，level is 3", toast());
        assertTrue(pressed(R.id.btn_race));
        assertLevel(3);
        // Choosing the mode that is already on writes nothing: the two connect frames plus the
        // first race frame make three.
        click(R.id.btn_race);
        assertEquals(3, box.written.size());
        click(R.id.btn_normal);
        assertEquals("c0f0f1040000c0", lastFrame());
        assertEquals("Successfully switched normal mode", toast());
        assertFalse(pressed(R.id.btn_race));
        // Normal mode shows level 1, and the seek bar test shows it stays there even after a drag.
        assertLevel(1);
    }

    @Test
    public void modeSwitchFailsOnAFailedWriteOrWithNothingConnected() {
        connected();
        // The write fails, so the button stays unpressed; once the box drops, the app refuses
        // before writing anything.
        box.failsWrites = true;
        click(R.id.btn_eco);
        assertEquals("Failed to switch mode operation", toast());
        assertFalse(pressed(R.id.btn_eco));
        box.drop();
        click(R.id.btn_sport);
        assertEquals("error device", toast());
    }

    @Test
    public void seekBarLevelStaysWithinOneToNineAndIsWrittenOnRelease() {
        connected();
        drag(1);
        // Before any mode is chosen, a drag writes nothing, so only the two connect frames remain.
        assertEquals(2, box.written.size());
        click(R.id.btn_sport);
        drag(1);
        assertEquals("c0f0f1030900c0", lastFrame());
        assertLevel(9);
        // Dragging to 0 gives level 1, not 0, because the level stays within 1 to 9.
        drag(0);
        assertEquals("c0f0f1030100c0", lastFrame());
        assertLevel(1);
        click(R.id.btn_normal);
        // In normal mode a drag to the middle still writes a frame, but the level stays at 1.
        drag(0.5f);
        assertEquals("c0f0f1040100c0", lastFrame());
        assertLevel(1);
    }

    @Test
    public void lockSetsThePasswordAndTheUnlockDialogOpensIt() {
        connected();
        click(R.id.btn_lock);
        // With a box left empty, the app writes nothing and shows a failure toast.
        typePassword("1", "2");
        assertEquals("operation failed", toast());
        assertEquals(2, box.written.size());
        click(R.id.btn_lock);
        assertEquals("PLEASE SET YOUR PASSWORD", ((TextView) activity.alertDialogLock.findViewById(R.id.tv_title)).getText());
        // All three digits set the password and turn lock mode on, which at once opens the unlock
        // dialog; that dialog has no cancel button and cannot be dismissed, so only the right
        // digits close it.
        typePassword("1", "2", "3");
        assertEquals("c0f055bb33010203c0", lastFrame());
        assertEquals("The password is set successfully, and the lock mode is turned on", toast());
        AlertDialog unlock = activity.alertDialogLock;
        assertTrue(unlock.isShowing());
        assertEquals("ENTER PASSWORD TO UNLOCK", ((TextView) unlock.findViewById(R.id.tv_title)).getText());
        assertEquals(View.GONE, unlock.findViewById(R.id.iv_cancel).getVisibility());
        assertFalse(shadowOf(unlock).isCancelable());
        typePassword("1", "2", "3");
        assertEquals("Unlock successfully, the lock mode is off", toast());
        assertFalse(activity.alertDialogLock.isShowing());
    }

    @Test
    public void lockStateRepliesOpenAndCloseTheUnlockDialog() {
        box.locked = true;
        connected();
        assertTrue(activity.alertDialogLock.isShowing());
        // The two state replies differ in one byte: 0 closes the dialog and 1 opens it again; the
        // third frame reports the unlock.
        box.notifyApp(0xc0, 0xf0, 0x55, 0xbb, 0x03, 0, 0xc0);
        assertFalse(activity.alertDialogLock.isShowing());
        box.notifyApp(0xc0, 0xf0, 0x55, 0xbb, 0x03, 1, 0xc0);
        assertTrue(activity.alertDialogLock.isShowing());
        box.notifyApp(0xc0, 0xf0, 0x55, 0xbb, 0x44, 0xc0);
        assertEquals("Unlock successfully, the lock mode is off", toast());
        assertFalse(activity.alertDialogLock.isShowing());
    }

    @Test
    public void throttleLearningReportsTheReleasedAndThePressedPedal() {
        connected();
        click(R.id.btn_learn);
        activity.alertDialogLearn.findViewById(R.id.iv_cancel).performClick();
        assertFalse(activity.alertDialogLearn.isShowing());
        click(R.id.btn_learn);
        TextView content = activity.alertDialogLearn.findViewById(R.id.tv_content);
        // Each OK advances the learning: the first step writes its frame, shows box's default
        // reading of 300, and 1.5 s of looper time later asks for the pedal held down.
        click(R.id.iv_ok, activity.alertDialogLearn);
        assertEquals("c0f055aa01c0", lastFrame());
        assertEquals("Successful Learning: 300", content.getText().toString());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("Keep accelerator pedal on the ground, click OK", content.getText().toString());
        box.throttle = 3600;
        // The second step writes its own frame and reports the new reading; a third OK closes the
        // dialog.
        click(R.id.iv_ok, activity.alertDialogLearn);
        assertEquals("c0f055aa02c0", lastFrame());
        assertEquals("Successful Learning: 3600", content.getText().toString());
        click(R.id.iv_ok, activity.alertDialogLearn);
        assertFalse(activity.alertDialogLearn.isShowing());
    }

    private void click(int viewId, AlertDialog dialog) {
        dialog.findViewById(viewId).performClick();
        settle();
    }

    @Test
    public void switchButtonTogglesThePowerSystem() {
        connected();
        click(R.id.btn_switch_system);
        // Each press flips between P and R and writes the frame for the new system.
        assertEquals("c0f0f201c0", lastFrame());
        assertEquals("Switch to the R power system", toast());
        assertEquals(R.drawable.ic_r, icon(R.id.iv_mode));
        click(R.id.btn_switch_system);
        assertEquals("c0f0f200c0", lastFrame());
        assertEquals("Switch to P power system", toast());
        assertEquals(R.drawable.ic_p, icon(R.id.iv_mode));
    }

    @Test
    public void levelBarDrawsARedBlockAtEachStepBelowTheProgress() {
        phone(true, true);
        launch();
        CustomSeekBar bar = activity.seekBar;
        // At progress 4, blocks are drawn for steps 1 to 3, with none at 0 or 4.
        bar.setProgress(4);
        List<Float> blocks = new ArrayList<>();
        // The canvas records only where redBlockBitmap is drawn and ignores every other bitmap.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                if (bitmap == bar.redBlockBitmap) {
                    blocks.add(left);
                }
            }
        });
        // Steps use integer division: at density 1 and width 329, step is (329 - 29) / 10 = 30,
        // and with a 10 px wide block first is 17 + 30 - 5 = 42, then 72 and 102.
        int step = (bar.getWidth() - Utils.dp2px(29)) / 10;
        float first = Utils.dp2px(17) + step - bar.redBlockBitmap.getWidth() / 2;
        assertEquals(Arrays.asList(first, first + step, first + 2 * step), blocks);
    }
}
