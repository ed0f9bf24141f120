// Stand-in: the checked exception of the Base64 stand-in, thrown for text that is not base64.
package com.sytevel.cars.util;

public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message) {
        super(message);
    }
}
