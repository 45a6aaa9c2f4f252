/*
 * An EditText that takes its typeface from the Kanit font assets, chosen by the fontStyle
 * attribute of the TextViewCustom styleable when inflated from XML. The attribute constructors
 * pass their AttributeSet to init, which maps the value to a setter. The code-only constructor
 * makes the text black and regular. The public setters can change the face later.
 */
package com.welvazo.baseilertu.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.welvazo.baseilertu.R;

public class EditTextCustom extends EditText {
    Context context;
    public EditTextCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(attrs);
    }

    public EditTextCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(attrs);
    }

    /**
     * Without an AttributeSet there is no fontStyle to read, so only the regular face is applied.
     */
    public EditTextCustom(Context context) {
        super(context);
        this.context = context;
        setTextColor(Color.BLACK);
        init();
    }

    private void init(AttributeSet attrs) {
        // With 0 for both the default style attribute and resource, no default style contributes
        // fontStyle.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.TextViewCustom,
                0, 0
        );
        try {
            String fontStyle = a.getString(R.styleable.TextViewCustom_fontStyle);
            // Only "bold" and "light" change the face; null, "normal" and any other string, for
            // example "semiBold", give the regular font.
            if(fontStyle == null){
                setNormal();
            }else if(fontStyle.equals("bold")){
                setBold();
            }else if(fontStyle.equals("light")){
                setLight();
            }else if(fontStyle.equals("normal")){
                setNormal();
            }else{
                setNormal();
            }
        } finally {
            // Recycled in finally so the TypedArray is released even when a typeface load throws.
            a.recycle();
        }
    }

    private void init() {
        setNormal();
    }

    public void setNormal() {
        // Skipped in the layout editor preview, where isInEditMode is true, so the preview keeps
        // the default face.
        if(!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Kanit-Regular.ttf");
            setTypeface(tf);
        }
    }

    public void setBold() {
        if(!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Kanit-Bold.ttf");
            setTypeface(tf);
        }
    }

    public void setLight() {
        if(!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Kanit-Light.ttf");
            setTypeface(tf);
        }
    }

    /**
     * No fontStyle value selects this face, so it takes effect only when called directly.
     */
    public void setMedium() {
        if(!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Kanit-Medium.ttf");
            setTypeface(tf);
        }
    }

    public void setSemiBold() {
        if(!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Kanit-SemiBold.ttf");
            setTypeface(tf);
        }
    }
}
