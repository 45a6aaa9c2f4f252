/*
 * An AppCompatTextView that applies a Kanit asset typeface chosen by the fontStyle XML attribute,
 * and underlines its whole text when underLine is true. It recognises more fontStyle values than
 * the button and edit text versions. Besides bold, light and normal, "medium" and "semiBold"
 * select setMedium and setSemiBold, which also change the text size. The code-only constructor
 * sets black text and the regular face.
 */
package com.welvazo.baseilertu.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.welvazo.baseilertu.R;

public class TextViewCustom extends AppCompatTextView {
    Context context;
    public TextViewCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(attrs);
    }

    public TextViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(attrs);
    }

    public TextViewCustom(Context context) {
        super(context);
        this.context = context;
        setTextColor(Color.BLACK);
        init();
    }

    private void init(AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.TextViewCustom,
                0, 0
        );
        try {
            String fontStyle = a.getString(R.styleable.TextViewCustom_fontStyle);
            // underLine defaults to false when the attribute is absent.
            boolean isUnderLine = a.getBoolean(R.styleable.TextViewCustom_underLine,false);

            // Matching is case-sensitive: "Bold" or "semibold" fall to the last branch and give
            // the regular face.
            if(fontStyle == null){
                setNormal();
            }else if(fontStyle.equals("bold")){
                setBold();
            }else if(fontStyle.equals("light")){
                setLight();
            }else if(fontStyle.equals("normal")){
                setNormal();
            }else if(fontStyle.equals("medium")){
                setMedium();
            }else if(fontStyle.equals("semiBold")){
                setSemiBold();
            }else{
                setNormal();
            }

            // Runs after the superclass constructor has set the XML text, so that text is the one
            // underlined.
            if(isUnderLine){
                underlineText();
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if a setter throws.
            a.recycle();
        }
    }

    private void init() {
        setNormal();
    }

    public void setNormal() {
        // In the layout editor preview, isInEditMode is true and the asset font is not loaded.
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

    public void setMedium() {
        if(!isInEditMode()) {
            // Sets the size in pixels from the text_msg dimension. Because init runs after the
            // superclass has applied the XML attributes, this overrides any textSize given in the
            // layout.
            setTextSize(TypedValue.COMPLEX_UNIT_PX,getContext().getResources().getDimension(R.dimen.text_msg));
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Kanit-Light.ttf");
            setTypeface(tf);
        }
    }

    public void setSemiBold() {
        if(!isInEditMode()) {
            // Likewise overrides the layout textSize, using the title_left_padding dimension read
            // in pixels.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.title_left_padding));
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Kanit-SemiBold.ttf");
            setTypeface(tf);
        }
    }

    /**
     * The span covers index 0 to the full length, for example 0 to 5 for a five-character text.
     * Text set later through setText replaces the spanned copy and is not underlined.
     */
    private void underlineText() {
        SpannableString content = new SpannableString(getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        setText(content);
    }
}
