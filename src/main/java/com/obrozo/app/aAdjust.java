/*
 * Screen for adjusting the crop window of the chosen wallpaper; the activity stays in portrait but
 * lets the user edit either the portrait or the landscape window. onCreate loads the saved
 * adjustment into a CustomPreferences, builds a title, a preview image, an orientation toggle and
 * six hold-to-repeat buttons, and starts a timer. Touch listeners only set pressed flags. Every
 * 100 ms the timer thread applies a step for each held button and posts a message, and the handler
 * redraws the preview on the main thread through Update. onResume paints the root background with
 * the saved crop, and onPause writes the current values back.
 */
package com.obrozo.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class aAdjust extends Activity {

    private LinearLayout root = null;
    /**
     * Which row of the adjustment is edited and previewed; it does not change the activity's own
     * orientation.
     */
    private int selectedOrientation = ORIENTATION_PORTRAIT;

    /**
     * Used from both the main thread and the timer thread; its step and preview methods are
     * synchronized on this object.
     */
    CustomPreferences appPreferences = null;

    //
    // Set while the placing/zoom buttons are held down
    //
    private boolean pressedLeft = false;
    private boolean pressedRight = false;
    private boolean pressedUp = false;
    private boolean pressedDown = false;
    private boolean pressedMinus = false;
    private boolean pressedPlus = false;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage, and with it
     * Update, runs there. The message content is ignored; each message just asks for a redraw.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Update();
        }
    };

    /**
     * Set while Update draws, so the timer thread skips steps during a redraw. It is a plain field,
     * so a step can still start then; CustomPreferences' synchronized steps and redraw keep it from
     * changing xyzwh partway through the clamping and drawing.
     */
    private boolean TimerIsPaused = false;
    /**
     * Runs task on its own background thread until onDestroy cancels it.
     */
    private Timer timer = new Timer();

    /**
     * Each tick applies one step per held button, so holding left moves X by 4 pixels ten times a
     * second, 40 pixels per second. Holding two buttons applies both steps and posts two redraws.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {

            if (TimerIsPaused == false) {
                if (pressedLeft) {
                    appPreferences.left(selectedOrientation);
                    // Posting instead of drawing here keeps all view work on the main thread,
                    // where Update must run.
                    mHandler.sendEmptyMessage(0);
                }

                if (pressedRight) {
                    appPreferences.right(selectedOrientation);
                    mHandler.sendEmptyMessage(0);
                }

                if (pressedUp) {
                    appPreferences.up(selectedOrientation);
                    mHandler.sendEmptyMessage(0);
                }

                if (pressedDown) {
                    appPreferences.down(selectedOrientation);
                    mHandler.sendEmptyMessage(0);
                }

                // FixXYZ during the posted redraw keeps Z at 0.3 or more and small enough for the
                // window to fit the bitmap.
                if (pressedMinus) {
                    appPreferences.minus(selectedOrientation);
                    mHandler.sendEmptyMessage(0);
                }

                if (pressedPlus) {
                    appPreferences.plus(selectedOrientation);
                    mHandler.sendEmptyMessage(0);
                }

            }
        }

    };

    private ImageView ivAdjust = null;

    /**
     * Row indices into xyzwh; CustomPreferences also uses them to pick the row from the screen's
     * shape.
     */
    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_LANDSCAPE = 1;

    /**
     * Sets the image view, so it must run on the main thread. The redraw also clamps the edited
     * row, so a step is clamped when the redraw it posted runs.
     */
    public void Update() {
        TimerIsPaused = true;
        Bitmap bmp = appPreferences.getBitmapSelectedRect(this.selectedOrientation);
        ivAdjust.setImageBitmap(bmp);
        TimerIsPaused = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks this screen to portrait; requestFeature has to come before setContentView, which
        // is called below.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Preferences
        this.appPreferences = new CustomPreferences(this);

        // Load saved data
        appPreferences.loadAdjustment();

        // UI
        this.root = new LinearLayout(this);
        this.root.setBackgroundColor(Color.BLACK);
        this.root.setOrientation(LinearLayout.VERTICAL);
        this.root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Title above content in a vertical column; getActivityContent reads appPreferences for
        // the screen width, so the preferences must already exist.
        this.root.addView(getActivityTitle());
        this.root.addView(getActivityContent());
        // The view, including ivAdjust, is in place before the timer starts just below, since any
        // posted message redraws into ivAdjust.
        this.setContentView(this.root);

        // Timer
        timer.scheduleAtFixedRate(task, 0, 100);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {

        // A fresh CustomPreferences reads the stored values, so the background shows the last
        // saved crop for the current screen shape, not edits made since the last save.
        Bitmap output = (new CustomPreferences(this)).getBitmapCustomized();
        Drawable bg = new BitmapDrawable(getResources(), output);
        this.root.setBackground(bg);

        super.onResume();
        // Draws the first preview once the activity is resumed; after that the timer redraws only
        // while a button is held.
        Update();
    }

    /**
     * Saves on each pause, so edits persist when the screen is left or covered, and the next
     * onResume background shows them.
     */
    @Override
    protected void onPause() {
        // Save data
        appPreferences.saveAdjustment();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer thread, so no more steps or redraw messages come from it.
        timer.cancel();
        timer.purge();
        timer = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dark, mostly opaque title strip; setPadding takes raw pixels, so the 40 is not scaled by
     * screen density.
     */
    private View getActivityTitle() {
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView tvTitle = new TextView(this);
        tvTitle.setBackgroundColor(0xCF161616);
        tvTitle.setText(R.string.step2_adjust);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tvTitle.setGravity(Gravity.CENTER_VERTICAL);
        tvTitle.setPadding(40, 40, 40, 40);
        tvTitle.setLayoutParams(llp);

        return tvTitle;
    }

    /**
     * Stacks the preview, the orientation toggle and a RelativeLayout of controls. The arrows form
     * a cross through left and top margins in raw pixels (left at 80/160, right 240/160, up
     * 160/80, down 160/240), and minus and plus sit 280 and 160 pixels in from the display's right
     * edge.
     */
    private View getActivityContent() {

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Image
        this.ivAdjust = new ImageView(this);
        // Lets the view's height follow the preview's aspect ratio at full width.
        this.ivAdjust.setAdjustViewBounds(true);
        this.ivAdjust.setCropToPadding(false);
        this.ivAdjust.setLayoutParams(llp);

        // Button
        Button btnChange = new Button(this);
        btnChange.setBackgroundColor(0xBF282828);
        btnChange.setText(R.string.step2_button_change_orientation_text);
        btnChange.setTextColor(Color.WHITE);
        btnChange.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btnChange.setPadding(20, 20, 20, 20);
        btnChange.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches the edited row and redraws; both rows stay in xyzwh and are saved
                // together on pause.
                if (selectedOrientation == ORIENTATION_PORTRAIT) {
                    selectedOrientation = ORIENTATION_LANDSCAPE;
                } else {
                    selectedOrientation = ORIENTATION_PORTRAIT;
                }
                Update();
            }
        });

        RelativeLayout rl = new RelativeLayout(this);
        rl.setBackgroundColor(Color.TRANSPARENT);
        rl.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl.setPadding(0, 0, 0, 0);
        rl.setLayoutParams(rllp);

        Button btnLeft = new Button(this);
        btnLeft.setBackgroundResource(R.drawable.ic_arrow_left);
        RelativeLayout.LayoutParams rllpLeft = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllpLeft.setMargins(80, 160, 0, 0);
        btnLeft.setLayoutParams(rllpLeft);
        // The flag is set while the finger is down and cleared on up or cancel. Returning true
        // consumes every event, so the button never gets a click. The other five buttons follow
        // the same pattern with their own flag.
        btnLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!pressedLeft) {
                            pressedLeft = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        pressedLeft = false;
                        break;
                }
                return true;
            }
        });
        rl.addView(btnLeft);

        Button btnRight = new Button(this);
        btnRight.setBackgroundResource(R.drawable.ic_arrow_right);
        RelativeLayout.LayoutParams rllpRight = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllpRight.setMargins(240, 160, 0, 0);
        btnRight.setLayoutParams(rllpRight);
        btnRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!pressedRight) {
                            pressedRight = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        pressedRight = false;
                        break;
                }
                return true;
            }
        });
        rl.addView(btnRight);

        Button btnUp = new Button(this);
        btnUp.setBackgroundResource(R.drawable.ic_arrow_up);
        RelativeLayout.LayoutParams rllpUp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllpUp.setMargins(160, 80, 0, 0);
        btnUp.setLayoutParams(rllpUp);
        btnUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!pressedUp) {
                            pressedUp = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        pressedUp = false;
                        break;
                }
                return true;
            }
        });
        rl.addView(btnUp);

        Button btnDown = new Button(this);
        btnDown.setBackgroundResource(R.drawable.ic_arrow_down);
        RelativeLayout.LayoutParams rllpDown = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllpDown.setMargins(160, 240, 0, 0);
        btnDown.setLayoutParams(rllpDown);
        btnDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!pressedDown) {
                            pressedDown = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        pressedDown = false;
                        break;
                }
                return true;
            }
        });
        rl.addView(btnDown);

        Button btnMinus = new Button(this);
        btnMinus.setBackgroundResource(R.drawable.ic_minus);
        RelativeLayout.LayoutParams rllpMinus = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Placed from the real display width so the button keeps the same distance from the right
        // edge on any screen size.
        rllpMinus.setMargins(appPreferences.getRealSize().x - 280, 160, 0, 0);
        btnMinus.setLayoutParams(rllpMinus);
        btnMinus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!pressedMinus) {
                            pressedMinus = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        pressedMinus = false;
                        break;
                }
                return true;
            }
        });
        rl.addView(btnMinus);

        Button btnPlus = new Button(this);
        btnPlus.setBackgroundResource(R.drawable.ic_plus);
        RelativeLayout.LayoutParams rllpPlus = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllpPlus.setMargins(appPreferences.getRealSize().x - 160, 160, 0, 0);
        btnPlus.setLayoutParams(rllpPlus);
        btnPlus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!pressedPlus) {
                            pressedPlus = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        pressedPlus = false;
                        break;
                }
                return true;
            }
        });
        rl.addView(btnPlus);

        LinearLayout ll = new LinearLayout(this);
        ll.setBackgroundColor(0xCF161616);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ll.addView(this.ivAdjust);
        ll.addView(btnChange);
        // Adding order sets the column: image, then toggle, then the control pad.
        ll.addView(rl);

        return ll;
    }

}
