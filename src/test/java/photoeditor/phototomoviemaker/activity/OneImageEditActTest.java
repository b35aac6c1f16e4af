/*
 * Drives the edit screen under Robolectric on a generated photo whose pixel colours follow from
 * their position, so every expected colour can be worked out by hand from rgb(x, 2y, 50). The
 * frame takes the photo's size, 200x100, so view pixels and photo pixels coincide and the centre
 * is rgb(100, 100, 50). Taps go through performClick or dispatched MotionEvents, each followed by
 * idling the main looper so that posted work finishes. Saving is held on a PausedExecutorService
 * so a test can see the state before and after it. The statics txtActivity.pendingBitmap and
 * OneImageEditAct.lastSavedPath carry state between screens and tests.
 */
package photoeditor.phototomoviemaker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import photoeditor.phototomoviemaker.R;
import unnamed.AppStorage;
import unnamed.ImageData;

@RunWith(RobolectricTestRunner.class)
public class OneImageEditActTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private OneImageEditAct activity;

    /** Opens the screen on a 200x100 PNG whose pixel (x, y) is rgb(x, 2y, 50). */
    @Before
    public void openOnPhoto() throws Exception {
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 100; y++)
            for (int x = 0; x < 200; x++)
                photo.setPixel(x, y, Color.rgb(x, 2 * y, 50));
        File file = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the decoded photo keeps the exact colours that the tests compare
            // with tolerance 0.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageData data = new ImageData();
        data.imagePath = file.getPath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneImageEditAct.class)
                .putExtra("imagedataobject", data);
        // setup() runs create, start, resume and visible, so the views are laid out when each test
        // starts.
        activity = Robolectric.buildActivity(OneImageEditAct.class, intent).setup().get();
    }

    @Test
    public void opensOnThePhoto() {
        FrameLayout frame = view(R.id.mainFrame);
        assertEquals(200, frame.getWidth());
        assertEquals(100, frame.getHeight());
        // Tolerance 0 at (120, 40), which holds rgb(120, 80, 50), shows the photo is drawn
        // unscaled.
        assertColor(Color.rgb(120, 80, 50), drawn(frame).getPixel(120, 40), 0);
        assertEquals(activity.getString(R.string.image_edit), ((TextView) view(R.id.toolbar_title)).getText());
        assertEquals("Done", ((TextView) view(R.id.tv_done)).getText());

        Toolbar toolbar = view(R.id.toolbar);
        // Clicks every ImageButton in the toolbar, which covers its navigation button; the screen
        // must then be finishing.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensEmptyWithoutAPhoto() {
        // Without the imagedataobject extra nothing is loaded and the frame collapses to width 0.
        activity = Robolectric.buildActivity(OneImageEditAct.class).setup().get();
        assertNull(((ImageView) view(R.id.ivMainImage)).getDrawable());
        assertEquals(0, view(R.id.mainFrame).getWidth());
    }

    @Test
    public void brightnessSliderOffsetsEveryChannel() {
        // progress 100 + 60 - 255: every channel loses 95
        slide(R.id.llBrightness, R.id.ll_seek_b, R.id.sbBrightness, 100);
        // The centre rgb(100, 100, 50) less 95 is 5, 5 and -45, which clamps to 0.
        assertColor(Color.rgb(5, 5, 0), photoCentre(), 1);
    }

    @Test
    public void saturationSliderAtZeroGivesGrey() {
        // .3086 * 100 + .6094 * 100 + .082 * 50
        slide(R.id.llSaturation, R.id.ll_seek_sat, R.id.sbSaturation, 0);
        // That is 95.9 for every channel, read back as 96 within tolerance 1.
        assertColor(Color.rgb(96, 96, 96), photoCentre(), 1);
    }

    @Test
    public void contrastSliderScalesAroundMidGrey() {
        // progress 1: 2 * c - 127.5
        slide(R.id.llContrast, R.id.ll_seek_con, R.id.sbContrast, 1);
        // At the centre, 2 * 100 - 127.5 = 72.5 reads as 73, and 2 * 50 - 127.5 clamps to 0.
        assertColor(Color.rgb(73, 73, 0), photoCentre(), 1);
    }

    @Test
    public void toolTogglesItsPanelAndClosesTheOthers() {
        click(R.id.llBrightness);
        click(R.id.llSaturation);
        assertEquals(View.GONE, view(R.id.ll_seek_b).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ll_seek_sat).getVisibility());
        click(R.id.llSaturation);
        assertEquals(View.GONE, view(R.id.ll_seek_sat).getVisibility());
    }

    @Test
    public void tappedEffectIsSelectedAndColoursPhotoAndCropView() {
        click(R.id.llEffect);
        tapEffect(1);
        // The grey weights give 94.3 from the centre's 100, 100 and 50.
        assertColor(Color.rgb(94, 94, 94), photoCentre(), 1);
        tapEffect(3);
        // Negative: 255 - 100 = 155 and 255 - 50 = 205; the earlier grey does not compound, since
        // each effect replaces the last.
        assertColor(Color.rgb(155, 155, 205), photoCentre(), 1);
        assertFalse(effectSelected(1));
        assertTrue(effectSelected(3));

        // The crop view shows the same effect; tolerance 2 allows for it scaling the photo to fit.
        click(R.id.llCrop);
        View crop = view(R.id.cropImageView);
        assertColor(Color.rgb(155, 155, 205), drawn(crop).getPixel(crop.getWidth() / 2, crop.getHeight() / 2), 2);
    }

    @Test
    public void cropCutsTheTurnedPhotoToTheChosenRatio() {
        click(R.id.llCrop);
        assertEquals(View.GONE, view(R.id.toolbar).getVisibility());
        assertEquals(View.GONE, view(R.id.llTools).getVisibility());
        assertEquals(View.GONE, view(R.id.ivMainImage).getVisibility());
        click(R.id.button1_1);
        assertColor(activity.getColor(R.color.buttonbackground), drawn(view(R.id.button1_1)).getPixel(5, 5), 0);
        assertColor(Color.WHITE, drawn(view(R.id.buttonFitImage)).getPixel(5, 5), 0);
        click(R.id.icDone1);
        // A square on 200x100 keeps 100x100 from x 50, so its top-left is photo pixel (50, 0), and
        // frame pixel (99, 99) is photo pixel (149, 99), which is rgb(149, 198, 50).
        assertPhoto(100, 100, Color.rgb(50, 0, 50));
        assertColor(Color.rgb(149, 198, 50), drawn(view(R.id.mainFrame)).getPixel(99, 99), 0);

        // turned right the photo is 100x200; 9:16 keeps 100x177 from y 11
        click(R.id.llCrop);
        click(R.id.icRotateRight);
        click(R.id.button9_16);
        click(R.id.icDone1);
        // 100 * 16 / 9 = 177 in integer maths, and (200 - 177) / 2 = 11. Turned right, pixel (0,
        // 11) comes from (11, 99) of the photo as opened, so each crop session starts from the
        // original 200x100 and not from the last result.
        assertPhoto(100, 177, Color.rgb(11, 198, 50));

        click(R.id.llCrop);
        click(R.id.icRotateLeft);
        click(R.id.buttonFitImage);
        click(R.id.icDone1);
        // Turned left, the opened 200x100 becomes 100x200, and its top-left pixel comes from (199,
        // 0), which is rgb(199, 0, 50).
        assertPhoto(100, 200, Color.rgb(199, 0, 50));

        click(R.id.llCrop);
        click(R.id.button1_1);
        // Back drops the chosen 1:1 and restores the screen; the photo stays as the last Done left
        // it.
        click(R.id.icBack1);
        assertEquals(View.VISIBLE, view(R.id.toolbar).getVisibility());
        assertPhoto(100, 200, Color.rgb(199, 0, 50));
    }

    @Test
    public void textsBecomeStickersAndOneIsInEditAtATime() {
        Bitmap hello = addText("Hello");
        Bitmap a = addText("A");
        FrameLayout frame = view(R.id.mainFrame);
        // The frame holds two views before any sticker, as the delete test's count of 2 shows,
        // plus one per sticker.
        assertEquals(4, frame.getChildCount());
        assertFalse(deleteShown(hello, 0));
        assertTrue(deleteShown(a, 0));

        // a touch on the older sticker, beside the newer one, selects it; dragging moves it
        float x = (200 - hello.getWidth()) / 2f + 5;
        touch(MotionEvent.ACTION_DOWN, x, 50);
        touch(MotionEvent.ACTION_MOVE, x - 20, 50);
        touch(MotionEvent.ACTION_UP, x - 20, 50);
        assertTrue(deleteShown(hello, -20));
        assertFalse(deleteShown(a, 0));

        // A touch on neither sticker is expected to take Hello out of edit mode as well.
        touch(MotionEvent.ACTION_DOWN, 2, 2);
        assertFalse(deleteShown(hello, -20));
    }

    @Test
    public void deleteControlRemovesTheSticker() {
        Bitmap text = addText("Hi");
        // The top-right corner of the centred sticker is the centre of the delete circle.
        touch(MotionEvent.ACTION_DOWN, (200 + text.getWidth()) / 2f, (100 - text.getHeight()) / 2f);
        assertEquals(2, ((FrameLayout) view(R.id.mainFrame)).getChildCount());
        // Tolerance 0: no trace of the sticker remains at the centre.
        assertColor(Color.rgb(100, 100, 50), photoCentre(), 0);
    }

    @Test
    public void emptyTextIsRefused() {
        click(R.id.llText);
        // Built from the intent the Text tool started, as the system would build it.
        txtActivity text = Robolectric.buildActivity(txtActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        text.findViewById(R.id.btnTextDone).performClick();
        assertFalse(text.isFinishing());
        assertEquals("Enter a text", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doneSavesTheEditedPhotoAsJpeg() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        slide(R.id.llBrightness, R.id.ll_seek_b, R.id.sbBrightness, 100);
        Bitmap sticker = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        sticker.eraseColor(Color.BLUE);
        click(R.id.llText);
        // Skips the text screen: the field it would fill is set directly before its result is
        // delivered.
        txtActivity.pendingBitmap = sticker;
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        idle();
        save();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        File saved = new File(OneImageEditAct.lastSavedPath);
        assertEquals(new File(AppStorage.rootDirectory, ".temp_image"), saved.getParentFile());
        assertTrue(saved.getName().matches("\\d{8}_\\d{6}\\.jpg"));
        Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(200, jpeg.getWidth());
        assertEquals(100, jpeg.getHeight());
        // Photo pixel (190, 20) is rgb(190, 40, 50); less 95 it is 95, 0, 0, and tolerance 6
        // absorbs JPEG loss.
        assertColor(Color.rgb(95, 0, 0), jpeg.getPixel(190, 20), 6);
        // The 40x20 blue sticker is centred, so it covers the centre and is baked into the saved
        // file.
        assertColor(Color.BLUE, jpeg.getPixel(100, 50), 6);
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(scan.getData().getPath().endsWith(saved.getName()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutPermissionDoneAsksAndSavesOnlyOnceGranted() {
        // Earlier tests may leave a path in this static, so it is cleared to show that nothing is
        // saved while permission is refused.
        OneImageEditAct.lastSavedPath = null;
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        click(R.id.tv_done);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(112, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // A refusal makes the screen ask again with the same code 112, seen as a new request
        // object.
        answerPermission(asked, PackageManager.PERMISSION_DENIED);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Running the queued background work still writes nothing while permission is refused.
        background.runAll();
        idle();
        assertFalse(activity.isFinishing());
        assertNull(OneImageEditAct.lastSavedPath);

        answerPermission(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_GRANTED);
        background.runAll();
        idle();
        assertTrue(new File(OneImageEditAct.lastSavedPath).isFile());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trimTransparentKeepsTheVisibleBox() {
        Bitmap capture = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        // A fully transparent capture trims to null.
        assertNull(activity.trimTransparent(capture));
        for (int y = 5; y < 10; y++)
            for (int x = 10; x < 20; x++)
                capture.setPixel(x, y, Color.argb(x == 10 ? 1 : 255, 0, 0, 255));
        Bitmap trimmed = activity.trimTransparent(capture);
        assertEquals(10, trimmed.getWidth());
        assertEquals(5, trimmed.getHeight());
        // Trimmed pixel (9, 4) is capture pixel (19, 9), the box's bottom-right corner.
        assertEquals(Color.BLUE, trimmed.getPixel(9, 4));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void slide(int tool, int panel, int seekBar, int progress) {
        click(tool);
        assertEquals(View.VISIBLE, view(panel).getVisibility());
        // Exactly one of the four tool panels may be open at a time.
        for (int other : new int[]{R.id.ll_seek_b, R.id.ll_seek_sat, R.id.ll_seek_con, R.id.hlv_effect})
            if (other != panel) assertEquals(View.GONE, view(other).getVisibility());
        ((SeekBar) view(seekBar)).setProgress(progress);
    }

    private Bitmap drawn(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the view into a bitmap captures what it shows, colour filters and child views
        // included.
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    private int photoCentre() {
        // Frame pixel (100, 50), which is rgb(100, 100, 50) before any edit.
        return drawn(view(R.id.mainFrame)).getPixel(100, 50);
    }

    private void assertPhoto(int width, int height, int topLeft) {
        Bitmap photo = ((BitmapDrawable) ((ImageView) view(R.id.ivMainImage)).getDrawable()).getBitmap();
        assertEquals(width, photo.getWidth());
        assertEquals(height, photo.getHeight());
        // The frame resizes to the new photo, so frame pixels and photo pixels keep coinciding.
        assertEquals(width, view(R.id.mainFrame).getWidth());
        assertEquals(height, view(R.id.mainFrame).getHeight());
        assertColor(topLeft, drawn(view(R.id.mainFrame)).getPixel(0, 0), 0);
    }

    private static void assertColor(int expected, int actual, int tolerance) {
        String message = Integer.toHexString(expected) + " != " + Integer.toHexString(actual);
        // Alpha is not compared; each colour channel may differ by at most the tolerance.
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
                && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance);
    }

    private void tapEffect(int position) {
        AdapterView<?> list = view(R.id.hlv_effect);
        // getChildAt counts only the children on screen, so the position is shifted by the first
        // visible one.
        View item = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A real down and up pair, rather than performItemClick, so the list's own tap handling
        // selects the item.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // the list scrolls to the tapped item: let its animation end
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        idle();
        assertTrue(effectSelected(position));
    }

    private boolean effectSelected(int position) {
        AdapterView<?> list = view(R.id.hlv_effect);
        View item = list.getChildAt(position - list.getFirstVisiblePosition());
        return ((ColorDrawable) item.getBackground()).getColor() == activity.getColor(R.color.buttonbackground);
    }

    /** Types the text on the text screen that the Text tool starts, and hands its result back. */
    private Bitmap addText(String typed) {
        click(R.id.llText);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        txtActivity text = Robolectric.buildActivity(txtActivity.class, started).setup().get();
        ((EditText) text.findViewById(R.id.etText)).setText(typed);
        text.findViewById(R.id.btnTextDone).performClick();
        assertTrue(text.isFinishing());
        // Passes on the result code the text screen set, RESULT_OK after a successful Done.
        shadowOf(activity).receiveResult(started, shadowOf(text).getResultCode(), null);
        idle();
        return txtActivity.pendingBitmap;
    }

    /** Whether the red delete control shows at the top right corner of a sticker centred in the photo. */
    private boolean deleteShown(Bitmap sticker, float dx) {
        // The circle of radius 14 is centred on the corner and drawn after the white border; 11 px
        // to the left along the top edge lies inside it yet clear of the white X centred on the
        // corner.
        int x = (int) ((200 + sticker.getWidth()) / 2f + dx) - 11;
        int y = (int) ((100 - sticker.getHeight()) / 2f);
        return drawn(view(R.id.mainFrame)).getPixel(x, y) == Color.RED;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view(R.id.mainFrame).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The system's answer to a permission request. */
    private void answerPermission(ShadowActivity.PermissionsRequest asked, int result) {
        // The answer comes back as the result of the activity that the request started, with the
        // platform's permission names and results extras.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    private void save() {
        PausedExecutorService background = new PausedExecutorService();
        // Pausing the task executor holds the save back so the progress dialog can be seen
        // showing; runAll then does the work, and idling delivers its completion on the main
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(background);
        click(R.id.tv_done);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        background.runAll();
        idle();
    }
}
