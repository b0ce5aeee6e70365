/*
 * Maps a keyboard mode and a bit set of flags to an Android input type for the text component. The
 * mode picks the input class or variation, and the flags add capitalisation, multi-line and
 * no-suggestion bits on top.
 */
package com.belrebex.framework.fragments;

import android.app.DialogFragment;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

public final class KeyboardInputTypes {

    public DialogFragment dialogFragment;

    /**
     * Modes: 2 is password with no suggestions, 3 is number, 4 is URI, 5 is email, and any other
     * value is plain text. For example, mode 1 with flags 4 gives TEXT | CAP_CHARACTERS |
     * CAP_SENTENCES.
     */
    public static int toInputType( int type, int flags ) {

        int result;
        switch ( type ) {

            case 2:
                result = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                break;
            case 3:
                result = EditorInfo.TYPE_CLASS_NUMBER;
                break;
            case 4:
                result = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI;
                break;
            case 5:
                result = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            default:
                result = InputType.TYPE_CLASS_TEXT;
                // Capitalisation bits apply only to plain text. Flag 4 gives all capitals, and
                // flag 8 turns off sentence capitalisation.
                if ( (flags & 4) != 0 )
                    result |= EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                if ( (flags & 8) == 0 )
                    result |= EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES;
                break;
        }

        // Flag bits 1 or 2 make the field multi-line, whatever the mode, including number.
        if ( (flags & 3) != 0 )
            result |= EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE;

        // Flag 2 also turns off suggestions and adds the visible-password variation bit.
        if ( (flags & 2) != 0 )
            result |= EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

        return result;
    }
}
