/*
 * Edits one image, passed in the launching Intent's "imagedataobject" extra, and returns a
 * flattened copy of it. onCreate binds the views and wires every tool. The crop tool swaps
 * mainImageView for a CropImageView and writes its result back into currentBitmap. The effect list
 * and the three sliders set color filters. The text tool starts txtActivity and places the bitmap
 * it returns as a StickerView on mainFrame. The *Closed flags track which tool panel is open, and
 * pressing done captures mainFrame, trims its transparent edges, writes a JPEG and finishes with a
 * result code.
 */
package photoeditor.phototomoviemaker.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.isseiaoki.simplecropview.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import photoeditor.phototomoviemaker.R;
import photoeditor.phototomoviemaker.view.HorizontalListView;

import unnamed.AppStorage;
import unnamed.EditInteractionListener;
import unnamed.EffectFilters;
import unnamed.EffectThumbAdapter;
import unnamed.StickerView;
import unnamed.EditableOverlayView;
import unnamed.ImageData;
import unnamed.ToolbarStyler;
import unnamed.BaseActivity;

/**
 * Also serves as the click listener for the toolbar done text, the tool buttons and the crop
 * header buttons, all routed through one switch on the view id in onClick.
 */
public class OneImageEditAct extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private TextView doneTextView;

    private ImageView mainImageView;
    private ImageView backButton;
    private ImageView cropDoneButton;
    private ImageView rotateLeftButton;
    private ImageView rotateRightButton;
    private ImageView fitButton;
    private ImageView ratio1x1Button;
    private ImageView ratio3x4Button;
    private ImageView ratio4x3Button;
    private ImageView ratio9x16Button;
    private ImageView ratio16x9Button;
    private ImageView freeButton;

    private CropImageView cropImageView;

    private LinearLayout brightnessLayout;
    private LinearLayout saturationLayout;
    private LinearLayout contrastLayout;
    private LinearLayout llCropHeader;
    private LinearLayout textToolLayout;

    private FrameLayout mainFrame;
    private FrameLayout stickerFrame;

    private LinearLayout cropControlsLayout;
    private LinearLayout effectToolLayout;

    private LinearLayout brightnessToolLayout;
    private LinearLayout saturationToolLayout;
    private LinearLayout contrastToolLayout;

    private LinearLayout cropToolLayout;
    private LinearLayout toolsLayout;

    private HorizontalListView effectListView;
    private EffectThumbAdapter effectAdapter;
    private ArrayList<Integer> effectThumbs = new ArrayList<>();

    /**
     * A 4x5 identity matrix in ColorMatrix row order: one row each for red, green, blue and alpha,
     * each row holding four scales and then an offset. applyBrightness writes the offsets at
     * indexes 4, 9 and 14 in place, so this shared array keeps the last brightness offset between
     * calls.
     */
    public float[] colorMatrix =
            {1, 0, 0, 0, 0,
                    0, 1, 0, 0, 0,
                    0, 0, 1, 0, 0,
                    0, 0, 0, 1, 0,

            };

    /**
     * Each flag is true while its panel is hidden. Every tool branch in onClick flips its own flag
     * and forces the others to true, so after any tool click at most one of the effect list, crop
     * mode and the three slider panels is open.
     */
    private boolean effectListClosed = true;
    private boolean cropClosed = true;
    private boolean brightnessClosed = true;
    private boolean saturationClosed = true;
    private boolean contrastClosed = true;

    private SeekBar brightnessSeekBar;
    private SeekBar saturationSeekBar;
    private SeekBar contrastSeekBar;

    /**
     * Holds the decoded source file at start and is replaced by the crop result when crop is
     * confirmed; mainImageView always shows this bitmap.
     */
    private Bitmap currentBitmap;
    /**
     * The sticker currently in edit mode, or null before any sticker is added.
     */
    private StickerView selectedSticker;

    private ImageData imageData;
    private EditableOverlayView editableOverlay;
    /**
     * Stickers added from txtActivity, in the order they were added; onDelete removes entries and
     * bringToFront moves one to the end.
     */
    private ArrayList<View> stickerViews;
    /**
     * Takes every sticker and the overlay out of edit mode. Each tool click and each touch on
     * mainFrame calls it, and so does the done button before a save.
     */
    EditInteractionListener interactionListener = new EditInteractionListener() {
        @Override
        public void clearEditState() {
            if (editableOverlay != null) {
                editableOverlay.setInEdit(false);
            }

            if (selectedSticker != null) {
                selectedSticker.setInEdit(false);
            }
        }
    };
    /**
     * Static so other screens can read it after this activity finishes. Holds the absolute path of
     * the last JPEG written successfully and is left unchanged when a write fails.
     */
    public static String lastSavedPath;

    /**
     * The trimmed bitmap from the last save; it is null when the captured frame had no visible
     * pixel.
     */
    private Bitmap savedBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_image_edit);
        // initViews does all binding, so every view field is non-null once onCreate returns.
        initViews();
    }

    private void initViews() {
        // Must run before showImage, which reads imageData to decide whether there is anything to
        // show.
        loadImageData();

        stickerViews = new ArrayList<>();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // initialise the actionbar
        setSupportActionBar(toolbar);
        // The custom title view inside the toolbar is used instead of the action bar title, which
        // is hidden a few lines below.
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        doneTextView = (TextView) toolbar.findViewById(R.id.tv_done);
        doneTextView.setOnClickListener(this);
        toolbarTitle.setText(getString(R.string.image_edit));


        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ToolbarStyler.styleTitle(this, toolbarTitle);

        // Back navigation finishes without calling setResult, so the caller gets the platform
        // default, RESULT_CANCELED.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mainFrame = (FrameLayout) findViewById(R.id.mainFrame);
        mainImageView = (ImageView) findViewById(R.id.ivMainImage);
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        stickerFrame = (FrameLayout) findViewById(R.id.frmSticker);
        toolsLayout = (LinearLayout) findViewById(R.id.llTools);
        cropToolLayout = (LinearLayout) findViewById(R.id.llCrop);
        cropToolLayout.setOnClickListener(this);

        effectToolLayout = (LinearLayout) findViewById(R.id.llEffect);
        effectToolLayout.setOnClickListener(this);

        textToolLayout = (LinearLayout) findViewById(R.id.llText);
        textToolLayout.setOnClickListener(this);

        brightnessToolLayout = (LinearLayout) findViewById(R.id.llBrightness);
        brightnessToolLayout.setOnClickListener(this);

        saturationToolLayout = (LinearLayout) findViewById(R.id.llSaturation);
        saturationToolLayout.setOnClickListener(this);

        contrastToolLayout = (LinearLayout) findViewById(R.id.llContrast);
        contrastToolLayout.setOnClickListener(this);

        effectListView = (HorizontalListView) findViewById(R.id.hlv_effect);
        llCropHeader = (LinearLayout) findViewById(R.id.llCropHeader);
        backButton = (ImageView) findViewById(R.id.icBack1);
        backButton.setOnClickListener(this);

        cropDoneButton = (ImageView) findViewById(R.id.icDone1);
        cropDoneButton.setOnClickListener(this);

        rotateLeftButton = (ImageView) findViewById(R.id.icRotateLeft);
        rotateLeftButton.setOnClickListener(this);

        rotateRightButton = (ImageView) findViewById(R.id.icRotateRight);
        rotateRightButton.setOnClickListener(this);

        cropControlsLayout = (LinearLayout) findViewById(R.id.crop_layout);

        fitButton = (ImageView) findViewById(R.id.buttonFitImage);
        fitButton.setOnClickListener(this);
        ratio1x1Button = (ImageView) findViewById(R.id.button1_1);
        ratio1x1Button.setOnClickListener(this);
        ratio3x4Button = (ImageView) findViewById(R.id.button3_4);
        ratio3x4Button.setOnClickListener(this);
        ratio4x3Button = (ImageView) findViewById(R.id.button4_3);
        ratio4x3Button.setOnClickListener(this);
        ratio9x16Button = (ImageView) findViewById(R.id.button9_16);
        ratio9x16Button.setOnClickListener(this);
        ratio16x9Button = (ImageView) findViewById(R.id.button16_9);
        ratio16x9Button.setOnClickListener(this);
        freeButton = (ImageView) findViewById(R.id.buttonFree);
        freeButton.setOnClickListener(this);

        brightnessLayout = (LinearLayout) findViewById(R.id.ll_seek_b);
        brightnessSeekBar = (SeekBar) findViewById(R.id.sbBrightness);

        saturationLayout = (LinearLayout) findViewById(R.id.ll_seek_sat);
        saturationSeekBar = (SeekBar) findViewById(R.id.sbSaturation);

        contrastLayout = (LinearLayout) findViewById(R.id.ll_seek_con);
        contrastSeekBar = (SeekBar) findViewById(R.id.sbContrast);

        // Runs only for touches that reach the frame itself, so a tap on an empty part of the
        // image drops edit mode; returning false leaves the frame's normal touch handling in
        // place.
        mainFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                interactionListener.clearEditState();
                return false;
            }
        });

        // The order matters: showImage sizes mainFrame before anything draws, and each slider
        // setup sets its starting progress before its listener is attached, so no color filter is
        // applied at start.
        showImage();
        setupEffects();
        setFitCropMode();
        setupBrightness();
        setupSaturation();
        setupContrast();
    }

    private void loadImageData() {
        // Null when the extra is absent; showImage and the crop tool then skip loading, and the
        // screen shows no image.
        imageData = (ImageData) getIntent().getSerializableExtra("imagedataobject");
    }

    private void showImage() {
        if (imageData != null) {
            // The full file is decoded at its stored pixel size, with no downsampling.
            currentBitmap = BitmapFactory.decodeFile(imageData.imagePath);

            // The frame is sized to the bitmap's pixel dimensions, so a 1200x800 image gives a
            // 1200 by 800 pixel frame, and stickers are placed over exactly that area.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
            mainFrame.setLayoutParams(layoutParams);
            mainImageView.setImageBitmap(currentBitmap);
        }
    }

    private void setupEffects() {
        // The adapter gets 18 entries, positions 0 to 17, all showing the same thumbnail drawable.
        for (int i = 0; i < 18; i++) {
            effectThumbs.add(R.drawable.effect_thumb);
        }
        effectAdapter = new EffectThumbAdapter(this, effectThumbs);
        effectListView.setAdapter(effectAdapter);

        effectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Marks the tapped thumbnail as selected and redraws the list so only the new
                // selection shows highlighted.
                effectAdapter.selectItem(position);
                effectAdapter.notifyDataSetChanged();

                // Each position maps to one EffectFilters method, applied to both mainImageView
                // and cropImageView so that entering crop mode shows the same look.
                if (position == 0) {
                    EffectFilters.applyEffect0(mainImageView);
                    EffectFilters.applyEffect0(cropImageView);
                } else if (position == 1) {
                    EffectFilters.applyEffect1(mainImageView);
                    EffectFilters.applyEffect1(cropImageView);
                } else if (position == 2) {
                    EffectFilters.applyEffect2(mainImageView);
                    EffectFilters.applyEffect2(cropImageView);
                } else if (position == 3) {
                    EffectFilters.applyEffect3(mainImageView);
                    EffectFilters.applyEffect3(cropImageView);
                } else if (position == 4) {
                    EffectFilters.applyEffect4(mainImageView);
                    EffectFilters.applyEffect4(cropImageView);
                } else if (position == 5) {
                    EffectFilters.applyEffect5(mainImageView);
                    EffectFilters.applyEffect5(cropImageView);
                } else if (position == 6) {
                    EffectFilters.applyEffect6(mainImageView);
                    EffectFilters.applyEffect6(cropImageView);
                } else if (position == 7) {
                    EffectFilters.applyEffect7(mainImageView);
                    EffectFilters.applyEffect7(cropImageView);
                } else if (position == 8) {
                    EffectFilters.applyEffect8(mainImageView);
                    EffectFilters.applyEffect8(cropImageView);
                } else if (position == 9) {
                    EffectFilters.applyEffect9(mainImageView);
                    EffectFilters.applyEffect9(cropImageView);
                } else if (position == 10) {
                    EffectFilters.applyEffect10(mainImageView);
                    EffectFilters.applyEffect10(cropImageView);
                } else if (position == 11) {
                    EffectFilters.applyEffect11(mainImageView);
                    EffectFilters.applyEffect11(cropImageView);
                } else if (position == 12) {
                    EffectFilters.applyEffect12(mainImageView);
                    EffectFilters.applyEffect12(cropImageView);
                } else if (position == 13) {
                    EffectFilters.applyEffect13(mainImageView);
                    EffectFilters.applyEffect13(cropImageView);
                } else if (position == 14) {
                    EffectFilters.applyEffect14(mainImageView);
                    EffectFilters.applyEffect14(cropImageView);
                } else if (position == 15) {
                    EffectFilters.applyEffect15(mainImageView);
                    EffectFilters.applyEffect15(cropImageView);
                } else if (position == 16) {
                    EffectFilters.applyEffect16(mainImageView);
                    EffectFilters.applyEffect16(cropImageView);
                } else if (position == 17) {
                    EffectFilters.applyEffect17(mainImageView);
                    EffectFilters.applyEffect17(cropImageView);
                } else if (position == 18) {
                    EffectFilters.applyEffect18(mainImageView);
                    EffectFilters.applyEffect18(cropImageView);
                }
            }
        });
    }

    private void setFitCropMode() {
        // FIT_IMAGE is the starting crop frame, and it matches the buttonFitImage choice in
        // onClick.
        cropImageView.setCropMode(CropImageView.CropMode.FIT_IMAGE);
    }

    private void setupBrightness() {
        // Set before the listener below is attached, so this starting value does not apply a
        // filter. A progress of 150 maps through progress + 60 to 210, which is an offset of -45
        // once it reaches applyBrightness.
        brightnessSeekBar.setProgress(150);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The +60 moves the neutral point: progress 195 gives 255, and applyBrightness
                // turns 255 into an offset of 0, which leaves the image unchanged.
                applyBrightness(mainImageView, progress + 60);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void applyBrightness(ImageView imageView, int brightness) {
        // The same offset is added to red, green and blue. For example, a brightness of 210 gives
        // -45, taking a channel value of 100 down to 55. Alpha, at index 19, stays 0.
        colorMatrix[4] = colorMatrix[9] = colorMatrix[14] = (brightness - 255);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        // An ImageView holds one color filter at a time, so this replaces any saturation, contrast
        // or effect filter set before it.
        imageView.setColorFilter(filter);
    }

    private void setupSaturation() {
        saturationSeekBar.setProgress(150);
        saturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress onto 0 to 1 assuming a maximum of 300: progress 300 gives 1.0, the
                // identity, and progress 150 gives 0.5, half saturation.
                float saturation = progress / 300.0f;
                applySaturation(mainImageView, saturation);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void applySaturation(ImageView imageView, float saturation) {
        // Per-channel luminance weights, which add up to 1.0. At a saturation of 0, every output
        // channel becomes the same weighted sum, which gives grayscale.
        float mr = 0.3086f, mg = 0.6094f, mb = 0.0820f;
        // ms blends between the gray image and the original. With a saturation of 0.5, ms is 0.5,
        // and the red row becomes 0.6543, 0.3047, 0.041.
        float ms = 1.0f - saturation;
        float matrix[] = new float[]{
                mr * ms + saturation, mg * ms, mb * ms, 0, 0,
                mr * ms, mg * ms + saturation, mb * ms, 0, 0,
                mr * ms, mg * ms, mb * ms + saturation, 0, 0,
                0, 0, 0, 1, 0,

        };
        // Built from a new array rather than the shared colorMatrix, so the stored brightness
        // offsets are not changed here. Setting it still replaces the brightness filter on the
        // view.
        ColorMatrixColorFilter newFilter = new ColorMatrixColorFilter(matrix);
        imageView.setColorFilter(newFilter);
    }

    private void setupContrast() {
        // Set before the listener is attached, so no filter is applied at start. A contrast of 0
        // would be the identity.
        contrastSeekBar.setProgress(5);
        contrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                applyContrast(mainImageView, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void applyContrast(ImageView imageView, int contrast) {
        // The scale is contrast + 1, and the offset 127.5 x (1 - scale) keeps mid-gray 127.5
        // fixed. For example, a contrast of 5 gives a scale of 6 and an offset of -637.5, so 100
        // becomes -37.5 and is clamped to 0, while 150 becomes 262.5 and is clamped to 255.
        float matrix[] = new float[]{
                contrast + 1, 0, 0, 0, 255 * (-0.5f * (contrast + 1) + 0.5f),
                0, contrast + 1, 0, 0, 255 * (-0.5f * (contrast + 1) + 0.5f),
                0, 0, contrast + 1, 0, 255 * (-0.5f * (contrast + 1) + 0.5f),
                0, 0, 0, 1, 0,

        };

        ColorMatrix colorMatrix = new ColorMatrix(matrix);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        imageView.setColorFilter(filter);
    }

    private void checkStoragePermissionAndSave() {
        // Below API 23, storage permission is granted at install time, so the save starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                new SaveTask().execute();
            } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 112 ties the answer to the matching case in
                // onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        112);
            }
        } else {
            new SaveTask().execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 112: {
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before index 0 is read. A denial asks again through ActivityCompat.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new SaveTask().execute();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            112);
                }
            }
            return;
        }
    }

    /**
     * The captured frame is trimmed to its visible pixels and written as a JPEG. savedBitmap
     * keeps the trimmed result. Returns whether the file was written.
     */
    private boolean captureAndSave(Bitmap capturedBitmap) {
        // The trim runs on the background thread because it reads every pixel one by one.
        savedBitmap = trimTransparent(capturedBitmap);
        // When trimTransparent returns null, saveBitmap gets null, and the NullPointerException
        // from compress is caught there, so this returns false.
        return saveBitmap(savedBitmap);
    }

    private Bitmap captureView(View v) {
        // ARGB_8888 starts fully transparent, so any part the view does not paint keeps an alpha
        // of 0 and is cut away later by trimTransparent. The view must already have a non-zero
        // laid-out size.
        Bitmap returnedBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(returnedBitmap);
        // Draws the view and all its children, so the picture and every sticker on mainFrame end
        // up in one bitmap.
        v.draw(c);
        return returnedBitmap;
    }

    /**
     * Finds the smallest rectangle that holds every pixel with an alpha above 0 and returns that
     * region as a new bitmap, or null when there is no such pixel. The cost is one getPixel call
     * per pixel.
     */
    Bitmap trimTransparent(Bitmap bmp) {
        int imgHeight = bmp.getHeight();
        int imgWidth = bmp.getWidth();

        // bounding box of all pixels that are not fully transparent
        int firstX, firstY;
        // The start values are inverted, with first set to the size and last set to -1, so the
        // first visible pixel sets all four bounds.
        int lastX = -1;
        int lastY = -1;
        firstX = imgWidth;
        firstY = imgHeight;

        // loop through rows
        for (int y = 0; y < bmp.getHeight(); y++) {
            // loop through cols
            for (int x = 0; x < bmp.getWidth(); x++) {
                // Shifting by 24 and masking with 0xFF takes out the alpha byte of the ARGB int,
                // so even a pixel with alpha 1 counts as visible.
                if ((bmp.getPixel(x, y) >> 24 & 0xFF) > 0) {
                    firstX = (x < firstX) ? x : firstX;
                    lastX = (x > lastX) ? x : lastX;
                    firstY = (y < firstY) ? y : firstY;
                    lastY = (y > lastY) ? y : lastY;
                }
            }
        }

        // The bounds are still inverted only when no pixel was visible, for example when the
        // bitmap is fully transparent.
        if (lastX < firstX || lastY < firstY)
            return null;

        // The bounds are inclusive, hence the +1. For example, visible pixels with x from 10 to 89
        // give a width of 80.
        Bitmap croppedBitmap = Bitmap.createBitmap(bmp, firstX, firstY, lastX - firstX + 1, lastY - firstY + 1);
        return croppedBitmap;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into the hidden ".temp_image" folder under
     * AppStorage.rootDirectory, creating both folders if they are absent. It then asks the media
     * scanner to index the file. JPEG keeps no alpha channel. Returns false when the write fails.
     */
    private boolean saveBitmap(Bitmap bitmap) {
        // mkdir creates only the last folder, so the parent of rootDirectory must already exist.
        // The mkdirs call below creates any missing levels for the temp folder.
        if (!AppStorage.rootDirectory.exists()) {
            AppStorage.rootDirectory.mkdir();
        }
        File dir = new File(AppStorage.rootDirectory + "/" + ".temp_image");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The name has one-second resolution, so two saves in the same second get the same name,
        // and FileOutputStream overwrites the first file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + ".jpg";
        File file = new File(dir, imageFileName);
        File dest = new File(dir, imageFileName);
        file.renameTo(dest);
        String imageUri = "file://" + dir.getAbsolutePath() + "/" + imageFileName;
        try (OutputStream out = new FileOutputStream(dest)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            // Set only after the JPEG has been written and the stream closed, so a failed write
            // leaves the earlier path in place.
            lastSavedPath = dir.getAbsolutePath() + "/" + imageFileName;
            this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse(imageUri)));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // Every tool button below resets the other panels and sets the *Closed flags itself,
        // rather than sharing one helper.
        switch (v.getId()) {
            case R.id.tv_done:
                // Edit mode is cleared before the save starts, so no sticker is in edit mode when
                // SaveTask captures the frame.
                interactionListener.clearEditState();
                checkStoragePermissionAndSave();
                break;

            // Leaves crop mode without touching currentBitmap, so any crop frame or rotation made
            // in cropImageView is thrown away.
            case R.id.icBack1:
                toolbar.setVisibility(View.VISIBLE);
                llCropHeader.setVisibility(View.GONE);
                cropControlsLayout.setVisibility(View.GONE);
                cropImageView.setVisibility(View.GONE);
                mainImageView.setVisibility(View.VISIBLE);
                toolsLayout.setVisibility(View.VISIBLE);
                cropClosed = true;
                break;

            case R.id.icRotateLeft:
                // Rotates only the image inside cropImageView; the rotation reaches mainImageView
                // only through getCroppedBitmap when crop is confirmed.
                cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
                break;

            case R.id.icRotateRight:
                cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
                break;

            case R.id.icDone1:
                toolbar.setVisibility(View.VISIBLE);
                llCropHeader.setVisibility(View.GONE);
                cropControlsLayout.setVisibility(View.GONE);
                cropImageView.setVisibility(View.GONE);
                mainImageView.setVisibility(View.VISIBLE);
                toolsLayout.setVisibility(View.VISIBLE);
                cropClosed = true;

                // The cropped bitmap becomes the new current image. Because the crop tool reloads
                // the source file each time it opens, a later crop starts again from the original
                // file.
                currentBitmap = cropImageView.getCroppedBitmap();
                // Clears the drawable first, so the new bitmap is set on an empty view.
                mainImageView.setImageResource(0);
                mainImageView.setImageBitmap(currentBitmap);

                // The frame is resized to the cropped bitmap, as showImage does for the source, so
                // a 1200x800 image cropped at 1:1 gives a frame of the square's pixel size.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
                mainFrame.setLayoutParams(layoutParams);

                break;

            // Each ratio button follows the same pattern: resetCropButtons turns every button
            // white, the chosen one is tinted, and the crop frame mode is set.
            case R.id.buttonFitImage:
                resetCropButtons();
                fitButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.buttonbackground));
                cropImageView.setCropMode(CropImageView.CropMode.FIT_IMAGE);
                break;

            case R.id.button1_1:
                resetCropButtons();
                ratio1x1Button.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.buttonbackground));
                cropImageView.setCropMode(CropImageView.CropMode.SQUARE);
                break;

            case R.id.button3_4:
                resetCropButtons();
                ratio3x4Button.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.buttonbackground));
                cropImageView.setCropMode(CropImageView.CropMode.RATIO_3_4);
                break;

            case R.id.button4_3:
                resetCropButtons();
                ratio4x3Button.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.buttonbackground));
                cropImageView.setCropMode(CropImageView.CropMode.RATIO_4_3);
                break;

            case R.id.button9_16:
                resetCropButtons();
                ratio9x16Button.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.buttonbackground));
                cropImageView.setCropMode(CropImageView.CropMode.RATIO_9_16);
                break;

            case R.id.button16_9:
                resetCropButtons();
                ratio16x9Button.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.buttonbackground));
                cropImageView.setCropMode(CropImageView.CropMode.RATIO_16_9);
                break;

            case R.id.buttonFree:
                resetCropButtons();
                freeButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.buttonbackground));
                cropImageView.setCropMode(CropImageView.CropMode.FREE);
                break;

            // Opening crop mode hides the toolbar, the tool row and mainImageView and shows the
            // crop header, the controls and cropImageView. Closing it reverses this without
            // reading a crop result.
            case R.id.llCrop:
                interactionListener.clearEditState();
                if (cropClosed) {
                    if (imageData != null) {
                        // Decodes the source file again rather than using currentBitmap, so the
                        // crop works on the original pixels. Any earlier crop and any brightness,
                        // saturation or contrast filter on mainImageView are not carried over.
                        Bitmap sourceBitmap = BitmapFactory.decodeFile(imageData.imagePath);
                        cropImageView.setImageBitmap(sourceBitmap);
                    }
                    toolbar.setVisibility(View.GONE);
                    llCropHeader.setVisibility(View.VISIBLE);
                    cropControlsLayout.setVisibility(View.VISIBLE);
                    cropImageView.setVisibility(View.VISIBLE);
                    mainImageView.setVisibility(View.GONE);
                    toolsLayout.setVisibility(View.GONE);
                    cropClosed = false;
                } else {
                    toolbar.setVisibility(View.VISIBLE);
                    llCropHeader.setVisibility(View.GONE);
                    cropControlsLayout.setVisibility(View.GONE);
                    cropImageView.setVisibility(View.GONE);
                    mainImageView.setVisibility(View.VISIBLE);
                    toolsLayout.setVisibility(View.VISIBLE);
                    cropClosed = true;
                }
                // Whichever way crop toggles, the effect list and the three slider panels are
                // closed, which keeps at most one panel open.
                effectListView.setVisibility(View.GONE);
                effectListClosed = true;
                brightnessLayout.setVisibility(View.GONE);
                brightnessClosed = true;
                saturationLayout.setVisibility(View.GONE);
                saturationClosed = true;
                contrastLayout.setVisibility(View.GONE);
                contrastClosed = true;
                break;

            // Toggles the effect list and forces crop mode and the three sliders closed. The
            // effect filter on the views is left as it is.
            case R.id.llEffect:
                interactionListener.clearEditState();
                if (effectListClosed) {
                    effectListView.setVisibility(View.VISIBLE);
                    effectListClosed = false;
                } else {
                    effectListView.setVisibility(View.GONE);
                    effectListClosed = true;
                }
                toolbar.setVisibility(View.VISIBLE);
                llCropHeader.setVisibility(View.GONE);
                cropControlsLayout.setVisibility(View.GONE);
                cropImageView.setVisibility(View.GONE);
                mainImageView.setVisibility(View.VISIBLE);
                toolsLayout.setVisibility(View.VISIBLE);
                cropClosed = true;
                brightnessLayout.setVisibility(View.GONE);
                brightnessClosed = true;
                saturationLayout.setVisibility(View.GONE);
                saturationClosed = true;
                contrastLayout.setVisibility(View.GONE);
                contrastClosed = true;
                break;

            case R.id.llText:
                effectListView.setVisibility(View.GONE);
                effectListClosed = true;
                toolbar.setVisibility(View.VISIBLE);
                llCropHeader.setVisibility(View.GONE);
                cropControlsLayout.setVisibility(View.GONE);
                cropImageView.setVisibility(View.GONE);
                mainImageView.setVisibility(View.VISIBLE);
                toolsLayout.setVisibility(View.VISIBLE);
                cropClosed = true;
                brightnessLayout.setVisibility(View.GONE);
                brightnessClosed = true;
                saturationLayout.setVisibility(View.GONE);
                saturationClosed = true;
                contrastLayout.setVisibility(View.GONE);
                contrastClosed = true;
                interactionListener.clearEditState();
                // txtActivity's result arrives in onActivityResult under the same request code,
                // 114, which turns it into a sticker.
                startActivityForResult(new Intent(this, txtActivity.class), 114);

                break;

            // Toggles the brightness slider panel and closes every other panel. The slider keeps
            // its position, so reopening the panel shows the last value.
            case R.id.llBrightness:
                effectListView.setVisibility(View.GONE);
                effectListClosed = true;
                toolbar.setVisibility(View.VISIBLE);
                llCropHeader.setVisibility(View.GONE);
                cropControlsLayout.setVisibility(View.GONE);
                cropImageView.setVisibility(View.GONE);
                mainImageView.setVisibility(View.VISIBLE);
                toolsLayout.setVisibility(View.VISIBLE);
                cropClosed = true;
                interactionListener.clearEditState();
                if (brightnessClosed) {
                    brightnessLayout.setVisibility(View.VISIBLE);
                    brightnessClosed = false;
                } else {
                    brightnessLayout.setVisibility(View.GONE);
                    brightnessClosed = true;
                }
                saturationLayout.setVisibility(View.GONE);
                saturationClosed = true;
                contrastLayout.setVisibility(View.GONE);
                contrastClosed = true;
                break;

            // Same pattern as brightness, for the saturation panel.
            case R.id.llSaturation:
                effectListView.setVisibility(View.GONE);
                effectListClosed = true;
                toolbar.setVisibility(View.VISIBLE);
                llCropHeader.setVisibility(View.GONE);
                cropControlsLayout.setVisibility(View.GONE);
                cropImageView.setVisibility(View.GONE);
                mainImageView.setVisibility(View.VISIBLE);
                toolsLayout.setVisibility(View.VISIBLE);
                cropClosed = true;
                interactionListener.clearEditState();
                if (saturationClosed) {
                    saturationLayout.setVisibility(View.VISIBLE);
                    saturationClosed = false;
                } else {
                    saturationLayout.setVisibility(View.GONE);
                    saturationClosed = true;
                }
                brightnessLayout.setVisibility(View.GONE);
                brightnessClosed = true;
                contrastLayout.setVisibility(View.GONE);
                contrastClosed = true;
                break;

            // Same pattern as brightness, for the contrast panel.
            case R.id.llContrast:
                effectListView.setVisibility(View.GONE);
                effectListClosed = true;
                toolbar.setVisibility(View.VISIBLE);
                llCropHeader.setVisibility(View.GONE);
                cropControlsLayout.setVisibility(View.GONE);
                cropImageView.setVisibility(View.GONE);
                mainImageView.setVisibility(View.VISIBLE);
                toolsLayout.setVisibility(View.VISIBLE);
                cropClosed = true;
                interactionListener.clearEditState();
                if (contrastClosed) {
                    contrastLayout.setVisibility(View.VISIBLE);
                    contrastClosed = false;
                } else {
                    contrastLayout.setVisibility(View.GONE);
                    contrastClosed = true;
                }
                brightnessLayout.setVisibility(View.GONE);
                brightnessClosed = true;
                saturationLayout.setVisibility(View.GONE);
                saturationClosed = true;
                break;
        }
    }

    /**
     * Sets the same white tint on all seven crop-ratio buttons, so that only the button tinted
     * next shows as selected.
     */
    private void resetCropButtons() {
        fitButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        ratio1x1Button.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        ratio3x4Button.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        ratio4x3Button.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        ratio9x16Button.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        ratio16x9Button.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        freeButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
    }

    /**
     * The old sticker leaves edit mode before the new one enters it, so at most one sticker is
     * selected. The argument must not be null.
     */
    private void setSelectedSticker(StickerView sticker) {
        if (selectedSticker != null) selectedSticker.setInEdit(false);
        selectedSticker = sticker;
        selectedSticker.setInEdit(true);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so no sticker is added.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 114:
                    final StickerView sticker = new StickerView(this);
                    // Reads the bitmap that txtActivity left in its static field rather than from
                    // the result Intent, so that field must be set before txtActivity returns
                    // RESULT_OK.
                    sticker.setBitmap(txtActivity.pendingBitmap);
                    // The sticker is added as the last child of mainFrame, so it draws above the
                    // image and above earlier stickers, and captureView includes it.
                    mainFrame.addView(sticker);
                    stickerViews.add(sticker);
                    sticker.setInEdit(true);

                    setSelectedSticker(sticker);
                    final OneImageEditAct activity = this;

                    // The listener refers to this activity and to the sticker, which are captured
                    // as final locals. Each sticker gets its own listener.
                    sticker.setOperationListener(new StickerView.OperationListener() {
                        @Override
                        public void onDelete() {
                            // Removes the sticker from both the list and the frame, so it no
                            // longer shows and is left out of the next capture. selectedSticker
                            // may still refer to it.
                            activity.stickerViews.remove(sticker);
                            activity.mainFrame.removeView(sticker);
                        }

                        @Override
                        public void onEdit(StickerView view) {
                            // Works like setSelectedSticker but without a null check, which is
                            // possible here because adding a sticker already made selectedSticker
                            // non-null.
                            activity.selectedSticker.setInEdit(false);
                            activity.selectedSticker = view;
                            activity.selectedSticker.setInEdit(true);
                        }

                        @Override
                        public void bringToFront(StickerView sticker) {
                            // Moves the sticker to the end of stickerViews. For example, [a, b, c]
                            // with a gives [b, c, a], and a sticker that is already last leaves
                            // the list unchanged. mainFrame's child order is not changed here.
                            int startIndex = activity.stickerViews.indexOf(sticker);
                            int endIndex = activity.stickerViews.size() - 1;
                            if (startIndex != endIndex) {
                                View movedSticker = activity.stickerViews.remove(startIndex);
                                activity.stickerViews.add(activity.stickerViews.size(), movedSticker);
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Shows a non-cancelable dialog while the save runs, then returns RESULT_OK to the caller, or
     * RESULT_CANCELED when the write failed, and finishes. mainFrame is captured on the UI thread.
     */
    class SaveTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Created and shown in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        ProgressDialog progressDialog;
        Bitmap capturedBitmap;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(OneImageEditAct.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            // Drawing a view must happen on the UI thread, so the capture is taken here and handed
            // to doInBackground through this field.
            capturedBitmap = captureView(mainFrame);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Only the trim and the file write run off the UI thread. Any exception in saveBitmap
            // is turned into false rather than passed on.
            return captureAndSave(capturedBitmap);
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            progressDialog.dismiss();
            // The dialog is dismissed first, and the activity finishes whether or not the write
            // succeeded. On success, the caller reads the file through lastSavedPath.
            setResult(saved ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }
}
