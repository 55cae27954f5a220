/*
 * Builds a dialog with plus and minus buttons that nudge a ruler scale in 0.01 steps and show the
 * total change since the builder was made. Scale, change and the display field are static, so
 * every dialog shares them, and the ruler code can read the latest value. create() seeds scale
 * from RulerView.screenSize, then inflates the layout and wires each button. Each click updates
 * the shared state first and then calls the caller's listener, which can read the new scale.
 */
package com.tallarex.ssknife.ruler;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 尺子设置弹窗
 */

public class RulerSettingDialog extends Dialog {
    /**
     * Replaced on every create(), so it always points at the field of the most recently built
     * dialog.
     */
    public static EditText valueInput;
    /**
     * Screen diagonal in inches, kept to two decimals; the minus button never takes it below 0.1.
     */
    public static double scale = 5;
    /**
     * Running total of plus and minus steps since the builder was made, shown with a sign in
     * valueInput.
     */
    public static float delta = 0;

    public RulerSettingDialog(Context context, int theme)
    {
        super(context, theme);
        //手机屏幕大小
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        // Computes the scale only when it is 0. create() sets scale from RulerView.screenSize just
        // before calling this, so this runs only when that gives 0.
        if(scale == 0){

        int height = dm.heightPixels;
        int width = dm.widthPixels;
        int dpi = dm.densityDpi;
        double x = width;
        double y = height;
        double diagonal = Math.sqrt(x * x + y * y);
        // Diagonal in pixels divided by dpi gives inches, cut down to two decimals. Example:
        // 1080x1920 at 480 dpi gives about 2202.9 px, or 4.589 in, stored as 4.58.
        scale = ((int)((diagonal / dpi) * 100)) / 100.0;

        }
    }

    public static class RulerSettingBuilder
    {

        private Context context;
        private String title;
        private String positiveText;
        private String negativeText;
        private String settingText;
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;
        private OnClickListener settingListener;

        /**
         * Builder fields stay null until the matching setter runs, and create() hides or leaves
         * unwired whatever is still null.
         */
        public RulerSettingBuilder(Context context)
        {
            this.context = context;
            // Resetting delta makes a new dialog show "0.00" no matter what earlier dialogs
            // changed, while scale keeps its value until create().
            delta = 0;
            //初始化值
        }

        /**
         * Resolves the title from the string resource right away, so the context must already be
         * set, which the constructor does.
         */
        public RulerSettingBuilder setTitleRes(int resid)
        {
            this.title = (String) context.getText(resid);
            return this;
        }

        public RulerSettingBuilder setPositiveButton(String text, OnClickListener listener)
        {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public RulerSettingBuilder setNegativeButton(String text, OnClickListener listener)
        {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public RulerSettingBuilder setSettingButton(String text,OnClickListener listener){
            this.settingText = text;
            this.settingListener = listener;
            return this;
        }

        /**
         * Steps: seed scale, build the dialog, inflate the layout, set up the offset field, then
         * configure plus, minus and setting buttons. The context must be an Activity, because the
         * dialog constructor casts it to reach the window manager.
         */
        public RulerSettingDialog create()
        {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // instantiate the dialog with the custom Theme
            scale = RulerView.screenSize/100.0;
            // The R.style.Dialog theme is passed through to the Dialog constructor.
            final RulerSettingDialog dialog = new RulerSettingDialog(context, R.style.Dialog);
            final View contentView = inflater.inflate(R.layout.rulerpopuwindow, null);
            valueInput = (EditText)contentView.findViewById(R.id.settingnum);
            // Not focusable, so the field only shows what the buttons produce and cannot be typed
            // into.
            valueInput.setFocusable(false);
            valueInput.setText(String.format("%.2f", delta));
            dialog.addContentView(contentView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView) contentView.findViewById(R.id.settingtitle)).setText(title);
            // set the confirm button
            if (positiveText != null)
            {
                ((Button) contentView.findViewById(R.id.settingadd))
                        .setText(positiveText);
                // When text is given without a listener, the button shows but does nothing on
                // click.
                if (positiveListener != null)
                {

                    ((Button) contentView.findViewById(R.id.settingadd))
                            .setOnClickListener(new View.OnClickListener()
                            {
                                public void onClick(View v)
                                {
                                    // A value of 1 means scale lies in [0.1, 0.2), where the minus
                                    // button may have been disabled at the 0.1 floor. Stepping up
                                    // re-enables it.
                                    int scaleTenths = (int)(scale*10);
                                    if(scaleTenths==1){
                                         ((Button) contentView.findViewById(R.id.settingsub)).setEnabled(true);
                                    }
                                    // Steps by one hundredth. Example: 4.58 becomes (458+1)/100 =
                                    // 4.59, up to floating-point rounding.
                                    scale = (scale*100+1)/100.0;
                                    delta += 0.01;
                                    // Repeated ±0.01 steps can leave tiny floating leftovers
                                    // instead of exact zero. Anything below 0.001 is shown as
                                    // unsigned "0.00".
                                    if(Math.abs(delta) < 0.001){
                                        valueInput.setText(String.format("%.2f", Math.abs(delta)));
                                    }else{
                                       // Sign is written explicitly, so a positive offset shows as
                                       // "+0.03" and a negative one as "-0.03".
                                       if(delta>0)valueInput.setText(String.format("+%.2f", Math.abs(delta)));
                                       else valueInput.setText(String.format("-%.2f", Math.abs(delta)));

                                    }
                                    // Called after scale and delta change, so the listener sees
                                    // the updated values.
                                    positiveListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            }
            else
            {
                // if no confirm button just set the visibility to GONE
                contentView.findViewById(R.id.settingadd).setVisibility(
                        View.GONE);
            }
            // set the cancel button
            if (negativeText != null)
            {
                ((Button) contentView.findViewById(R.id.settingsub))
                        .setText(negativeText);
                if (negativeListener != null)
                {
                    ((Button) contentView.findViewById(R.id.settingsub))
                            .setOnClickListener(new View.OnClickListener()
                            {
                                public void onClick(View v)
                                {
                                    // Steps down only when scale is at least 0.2 (tenths above 1).
                                    // Below that, any value snaps straight to the 0.1 floor.
                                    int scaleTenths = (int)(scale*10);
                                    if(scaleTenths>1){
                                        scale = (scale*100-1)/100.0;
                                        delta -= 0.01;
                                    }else{
                                        // Takes off exactly the amount scale drops, so delta still
                                        // matches scale. Example: scale 0.15 moves delta by -0.05
                                        // and scale becomes 0.1, and the button is disabled until
                                        // plus runs.
                                        delta -= scale - 0.1;
                                        scale = 0.1;
                                        ((Button) contentView.findViewById(R.id.settingsub)).setEnabled(false);
                                    }
                                    if(Math.abs(delta) < 0.001){
                                        valueInput.setText(String.format("%.2f", Math.abs(delta)));
                                    }else{
                                        if(delta>0)valueInput.setText(String.format("+%.2f", Math.abs(delta)));
                                        else valueInput.setText(String.format("-%.2f",Math.abs(delta)));

                                    }
                                    // Runs after the clamp and display update, so the listener
                                    // sees the final scale.
                                    negativeListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            }
            else
            {
                // if no cancel button just set the visibility to GONE
                contentView.findViewById(R.id.settingsub).setVisibility(
                        View.GONE);
            }

            // Text and listener are set separately, so the setting button can get a click handler
            // without custom text. It is never hidden.
            if (settingText != null)
            {
                ((Button) contentView.findViewById(R.id.setting)).setText(settingText);
            }
            if(settingListener != null){
                ((Button)contentView.findViewById(R.id.setting)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Reports the click with DialogInterface.BUTTON3 as the button id.
                        settingListener.onClick(dialog,
                                                   DialogInterface.BUTTON3 );
                    }
                });
           }

            dialog.setContentView(contentView);
            // The dialog is returned unshown, and the caller decides when to call show().
            return dialog;
        }
    }
}
