package com.ixvetro.dropometer.Util;

import android.util.Patterns;

public class ValidationUtils {

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
