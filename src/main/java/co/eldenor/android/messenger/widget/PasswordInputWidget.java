package co.eldenor.android.messenger.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.eldenor.messenger.R;

import com.google.android.material.textfield.TextInputEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordInputWidget extends LinearLayout {
	private Context mContext;

    private TextInputEditText mTextInputEditText;

    private ProgressBar mStrengthMeterProgressBar;

    private TextView mLabelTextView;

    private LinearLayout mContainerLL;

    public PasswordInputWidget(Context context) {
        super(context);
        this.mContext = context;
        buildView();
    }

    public PasswordInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        buildView();
    }

    public PasswordInputWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        buildView();
    }

    public TextInputEditText getTextInputEditText() {
        return mTextInputEditText;
    }

    public String getTextInput() {
        return mTextInputEditText.getText().toString().trim();
    }

    public void setHint(String hint) {
        mTextInputEditText.setHint(hint);
    }

    public void setText(String text) {
        mTextInputEditText.setText(text);
    }



    private void buildView() {
        setOrientation(LinearLayout.VERTICAL);

        buildTextInputEditText();
        buildContainer();

        addView(mContainerLL);
    }
    
    private TextWatcher getOnTextChanged() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
            	int strength = calculatePasswordStrength(editable.toString());
                updateProgressBar(strength);
            }
        };
    }

    private void updateProgressBar(int passwordStrength) {
        int color;
        String label;

        if (passwordStrength < 25) {
            mStrengthMeterProgressBar.setProgress(25);
            color = Color.RED;
            label = "Weak";
        } else if (passwordStrength >= 25 && passwordStrength < 65) {
            color = ContextCompat.getColor(mContext, R.color.at_status_away);
            mStrengthMeterProgressBar.setProgress(50);
            label = "Medium";
        } else if (passwordStrength >= 65 && passwordStrength <= 80) {
            color = ContextCompat.getColor(mContext, R.color.at_green_third);
            mStrengthMeterProgressBar.setProgress(75);
            label = "Strong";
        } else {
            color = ContextCompat.getColor(mContext, R.color.at_green_third);
            mStrengthMeterProgressBar.setProgress(100);
            label = "Very strong";
        }

        mStrengthMeterProgressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        mLabelTextView.setText(label);
        mLabelTextView.setTextColor(color);
    }

    private int calculatePasswordStrength(String s) {
        int passwordScore = 0;

        // At least one capital letter
        if( s.matches(".*[A-Z].*") ) {
            passwordScore += 20;
        }

        // At least one lowercase letter
        if( s.matches(".*[a-z].*") ) {
            passwordScore += 20;
        }

        // At least one number
        if( s.matches(".*\\d.*") ) {
            passwordScore += 20;
        }

        // At least one special character
        Pattern special = Pattern.compile ("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE);
        Matcher hasSpecial = special.matcher(s);
        if (hasSpecial.find()) {
            passwordScore += 20;
        }

        // Atleast 6 characters long
        if (s.length() >= 6) {
            passwordScore += 20;
        } else {
            // Shorter passwords always rate as weak
            passwordScore = 20;
        }

        return passwordScore;
    }

    private void buildTextInputEditText() {
        mTextInputEditText = new TextInputEditText(mContext);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mTextInputEditText.setLayoutParams(params);
        mTextInputEditText.setTypeface(Typeface.DEFAULT);
        mTextInputEditText.setTransformationMethod(new PasswordTransformationMethod());
        mTextInputEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        mTextInputEditText.setHint("Password");
        mTextInputEditText.setMaxLines(1);
        mTextInputEditText.addTextChangedListener(getOnTextChanged());

        addView(mTextInputEditText);
    }

    private void buildContainer() {
        mContainerLL = new LinearLayout(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mContainerLL.setLayoutParams(params);
        mContainerLL.setOrientation(LinearLayout.HORIZONTAL);

        mStrengthMeterProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams progressBarLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarLayoutParams.weight = 75.0f;
        mStrengthMeterProgressBar.setLayoutParams(progressBarLayoutParams);
        mStrengthMeterProgressBar.setMax(100);
        mStrengthMeterProgressBar.setProgress(0);
        mStrengthMeterProgressBar.setVisibility(View.VISIBLE);

        mContainerLL.addView(mStrengthMeterProgressBar);

        mLabelTextView = new TextView(mContext);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.weight = 25.0f;
        labelParams.leftMargin = 18;
        mLabelTextView.setLayoutParams(labelParams);
        mContainerLL.addView(mLabelTextView);
    }
}
