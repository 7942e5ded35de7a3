/*
 * Reformats the edited text through a MaskFormatter built from the given pattern after every
 * change; the other two TextWatcher callbacks do nothing.
 */
package com.obririo.tinychat.bll;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaskTextWatcher implements TextWatcher {
    private static final Logger LOGGER = LoggerFactory.getLogger(MaskTextWatcher.class);
    private MaskFormatter formatter;

    public MaskTextWatcher(String pattern) {
        formatter = new MaskFormatter(pattern);
    }

    @Override
    public void afterTextChanged(Editable s) {
        String filtered = formatter.format(s.toString());
        LOGGER.error("original: %s - filtered: %s", s, filtered);
        // Replacing the text fires afterTextChanged again; this equality check ends that cycle
        // once the text formats to itself, as "123-4" does for mask "###-##".
        if (TextUtils.equals(s, filtered)){

        }
        else s.replace(0, s.length(), filtered);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
