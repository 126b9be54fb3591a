package com.lanraren.lanraren.pages;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;

import java.util.List;

/**
 * Screen with a form: validates the activity's annotated fields and reports to onFormValid or
 * onFormInvalid with the id of the control that asked.
 */
public class FormActionBarActivity extends BaseActionBarActivity implements Validator.ValidationListener {

    private Validator validator;
    private int senderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        validator = new Validator(this);
        validator.setValidationListener(this);
    }

    public void validate(int senderId) {
        this.senderId = senderId;
        validator.validate();
    }

    /**
     * Called with the sender id when every rule passes. Each form overrides it.
     */
    public void onFormValid(int senderId) {
    }

    @Override
    public void onValidationSucceeded() {
        onFormValid(senderId);
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        ValidationError error = errors.get(0);
        onFormInvalid(error.getCollatedErrorMessage(this), error.getView(), senderId);
    }

    /**
     * A password input type switches the field to a monospace font: keep the normal one.
     */
    public void fixPasswordFont(EditText field) {
        field.setTypeface(Typeface.DEFAULT);
        field.setTransformationMethod(new PasswordTransformationMethod());
    }
}
