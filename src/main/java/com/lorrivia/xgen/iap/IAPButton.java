/*
 * A button whose background colour, and in the granted state its label, follow a two-value
 * confirmation status. Every constructor and setButtonStatus end in init, so the look always
 * matches the stored status.
 */
package com.lorrivia.xgen.iap;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import com.lorrivia.xgen.logger.Logger;

public class IAPButton extends Button {

    public enum IAPButtonStatus {
        CONFIRM_REQUIRED, CONFIRM_GRANTED
    }

    /**
     * Starts as CONFIRM_REQUIRED, so the init call in each constructor paints a new button red.
     */
    private IAPButtonStatus iapButtonStatus = IAPButtonStatus.CONFIRM_REQUIRED;

    /**
     * Kept so init can resolve the label resource by name inside the app's own package.
     */
    private Context        context          = null;
    public static final String TAG = IAPButton.class.getSimpleName();

    public IAPButton(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public IAPButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public IAPButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Repaints from the current status. The label id is looked up by name at run time, so a string
     * called lorrivia_label_buy has to exist in the host app's resources.
     */
    private void init() {
        switch (this.iapButtonStatus) {
        case CONFIRM_GRANTED:
            this.setBackgroundColor(Color.GREEN);
            this.setText(context.getResources().getIdentifier("lorrivia_label_buy", "string", context.getPackageName()));
            break;

        case CONFIRM_REQUIRED:
            this.setBackgroundColor(Color.RED);
            break;
        }

    }

    public IAPButtonStatus getIapButtonStatus() {
        return iapButtonStatus;
    }

    public void setButtonStatus(IAPButtonStatus iapButtonStatus) {
        Logger.debug(TAG + ": " + "setButtonStatus(" + iapButtonStatus.name() + ")");
        this.iapButtonStatus = iapButtonStatus;
        init();
    }

}
