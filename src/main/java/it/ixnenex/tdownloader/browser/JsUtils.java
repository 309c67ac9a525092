/*
 * Produces text to paste between single quotes in a script run by the browser. Backslash goes
 * first in spirit: each character is replaced on its own, so escapes added earlier are never
 * escaped again.
 */
package it.ixnenex.tdownloader.browser;

/**
 * Helpers for building injected JavaScript.
 */
class JsUtils {

    /**
     * Escapes a script so it can sit inside a single-quoted JavaScript string literal.
     */
    static String escape(String script) {
        StringBuilder sb = new StringBuilder(script.length() + 16);
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                // Example: it's becomes it\'s, so the quote no longer ends the literal.
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // U+2028 and U+2029 end a line in older JavaScript and would break the literal
                // just like a raw newline.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                // Writing < as \x3c keeps a sequence such as </script> out of the text when it
                // sits in HTML.
                case '<': sb.append("\\x3c"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
