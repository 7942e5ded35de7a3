/*
 * Formats a value's text against a character mask. setMask parses the mask into one MaskCharacter
 * slot per mask position. format then walks those slots in order over the value's string, and all
 * slots share a one-element index array as the read cursor. Each slot copies, converts or rejects
 * the next input character, or inserts a literal. The walk stops at the first slot that returns
 * false, so the output ends where the input runs out or an invalid character appears.
 */
package com.obririo.tinychat.bll;

import java.util.ArrayList;

/**
 * Formatter used formatting by a mask, such as 800+555/5555
 */
public class MaskFormatter  {
    /**
     * Shared zero-length array used when the mask is null or yields no slots, so format always has
     * a non-null array to loop over.
     */
    private final static MaskCharacter[] emptyCharacters = new MaskCharacter[0];
    /**
     * Parsed slots, rebuilt by parseMask on every setMask; until then it holds emptyCharacters and
     * format returns an empty string.
     */
    private transient MaskCharacter[] characters;
    private String mask;
    private char placeholder;
    private String placeholderString;
    /**
     * validChars and invalidChars are optional filters checked in MaskCharacter.isValidChar; a
     * null value disables that filter.
     */
    private String validChars;
    private String invalidChars;

    /**
     * Mask codes: '?' letter, 'A' letter or digit, 'U' letter shown upper-case, 'L' letter shown
     * lower-case, '#' digit, 'H' hex character shown upper-case, '*' any character, a quote makes
     * the next mask character literal, and anything else is a literal. For example "###-##" yields
     * three digit slots, a literal '-' and two digit slots.
     */
    private void parseMask() {
        final ArrayList<MaskCharacter> fixed = new ArrayList<>();
        final String mask = getMask();
        if (mask != null) {
            for (int counter = 0, maxCounter = mask.length(); counter < maxCounter;
                 counter++) {
                switch(mask.charAt(counter)) {
                    case '?':
                        fixed.add(new CharCharacter());
                        break;
                    case 'A':
                        fixed.add(new AlphaNumericCharacter());
                        break;
                    case 'U':
                        fixed.add(new UpperCaseCharacter());
                        break;
                    case '#':
                        fixed.add(new DigitMaskCharacter());
                        break;
                    case 'L':
                        fixed.add(new LowerCaseCharacter());
                        break;
                    case 'H':
                        fixed.add(new HexCharacter());
                        break;
                    case '\'':
                        if(counter + 1 < maxCounter) {
                            // The pre-increment consumes the escaped character, so the loop's own
                            // increment moves past it instead of parsing it as a code; a quote at
                            // the very end of the mask adds no slot.
                            char aChar = mask.charAt(++counter);
                            fixed.add(new LiteralCharacter(aChar));
                        }
                        break;
                    case '*':
                        fixed.add(new MaskCharacter());
                        break;
                    default:
                        fixed.add(new LiteralCharacter(mask.charAt(counter)));
                        break;
                }
            }
        }
        if (fixed.size() == 0) {
            characters = emptyCharacters;
        }
        else {
            characters = new MaskCharacter[fixed.size()];
            fixed.toArray(characters);
        }
    }

    /**
     * MaskCharacter represents a single character in the text field. It has
     * methods for checking the validity of a character and converting a
     * character.
     */
    private class MaskCharacter {
        /**
         * Reads input at index[0] and appends to buf, so each slot starts where the previous one
         * stopped. A literal slot appends its literal but consumes the input character only when
         * it equals that literal. With mask "###-##", input "1234" gives "123-4" because the '4'
         * is kept for the next slot. Input "123-4" gives the same text, with its '-' consumed.
         */
        public boolean applyTo(StringBuffer buf, String value, int[] index, String
                placeHolderS) {
            boolean hasValue = (index[0] < value.length());
            char aChar;
            if (hasValue) {
                aChar = value.charAt(index[0]);
            }
            else {
                aChar = (char)0;
            }
            // Returning false when the input is exhausted also skips trailing literals: "123"
            // against "###-##" stays "123", not "123-".
            if (!hasValue) {
                return false;
            }
            if (isLiteral()) {
                buf.append(convert(aChar));
                if (!hasValue || aChar != convert(aChar)) {
                    return true;
                }
                index[0]++;
            }
            else {
                if (index[0] >= value.length()) {
                    if (placeHolderS != null && index[0] < placeHolderS.length()) {
                        buf.append(placeHolderS.charAt(index[0]));
                    }
                    else {
                        buf.append(getPlaceholder());
                    }
                    index[0]++;
                }
                else {
                    // An invalid character stops the whole format and drops the rest of the input:
                    // "12a4" against "####" gives "12".
                    if (!isValidChar(aChar)) {
                        return false;
                    }
                    buf.append(convert(aChar));
                    index[0]++;
                }
            }
            return true;
        }

        /**
         * Literal slots accept only their own literal. Other slots test the converted character,
         * so for case-converting slots the filters see the converted case. That character must be
         * in validChars when it is set and must not be in invalidChars when it is set. Subclasses
         * run their own category test first.
         */
        public boolean isValidChar(char aChar) {
            if (isLiteral()) {
                return (convert(aChar) == aChar);
            }
            char c = convert(aChar);
            String validChars = getValidChars();
            if (validChars != null && validChars.indexOf(c) == -1) {
                return false;
            }
            String invalidChars = getInvalidChars();
            return !(invalidChars != null && invalidChars.indexOf(c) != -1);
        }

        public char convert(char aChar) {
            return aChar;
        }

        public boolean isLiteral() {
            return false;
        }
    }

    /**
     * Reparses at once, so the next format call uses the new mask; a null mask leaves no slots.
     */
    public void setMask(String mask) {
        this.mask = mask;
        parseMask();
    }

    /**
     * Returns the current mask.
     */
    public String getMask() {
        return mask;
    }


    public String getPlaceholderString() {
        return placeholderString;
    }


    public char getPlaceholder() {
        return placeholder;
    }

    public String getValidChars() {
        return validChars;
    }

    public String getInvalidChars() {
        return invalidChars;
    }

    /**
     * This checks for validity of a single character. Generic validity constraints
     * (i.e. validChars) are handled by the super class.
     */
    private class HexCharacter extends MaskCharacter {

        /**
         * Digits pass through and letters are upper-cased, so 'a' is shown as 'A'.
         */
        public char convert(char aChar) {
            if (Character.isDigit(aChar)) {
                return aChar;
            }
            return Character.toUpperCase(aChar);
        }

        /**
         * Only characters in the listed set reach the shared filters; anything else is rejected.
         */
        public boolean isValidChar(char aChar) {
            if ("0123456789abcedfABCDEF".indexOf(aChar) != -1) {
                return super.isValidChar(aChar);
            }
            return false;
        }
    }

    /**
     * This checks for validity of a single character. Generic validity constraints
     * (i.e. validChars) are handled by the super class.
     */
    private class CharCharacter extends MaskCharacter {

        public boolean isValidChar(char aChar) {
            if (Character.isLetter(aChar)) {
                return super.isValidChar(aChar);
            }
            return false;
        }
    }


    /**
     * This checks for validity of a single character. Generic validity constraints
     * (i.e. validChars) are handled by the super class.
     */
    private class AlphaNumericCharacter extends MaskCharacter {

        public boolean isValidChar(char aChar) {
            if (Character.isLetterOrDigit(aChar)) {
                return super.isValidChar(aChar);
            }
            return false;
        }
    }

    /**
     * This checks for validity of a single character. Generic validity constraints
     * (i.e. validChars) are handled by the super class.
     */
    private class LowerCaseCharacter extends MaskCharacter {

        public char convert(char aChar) {
            return Character.toLowerCase(aChar);
        }

        public boolean isValidChar(char aChar) {
            if (Character.isLetter(aChar)) {
                return super.isValidChar(aChar);
            }
            return false;
        }
    }

    /**
     * This checks for validity of a single character. Generic validity constraints
     * (i.e. validChars) are handled by the super class.
     */
    private class UpperCaseCharacter extends MaskCharacter {

        public char convert(char aChar) {
            return Character.toUpperCase(aChar);
        }

        public boolean isValidChar(char aChar) {
            if (Character.isLetter(aChar)) {
                return super.isValidChar(aChar);
            }
            return false;
        }
    }

    /**
     * This checks for validity of a single character. Generic validity constraints
     * (i.e. validChars) are handled by the super class.
     */
    private class DigitMaskCharacter extends MaskCharacter {

        /**
         * An '#' is only digit.
         */
        public boolean isValidChar(char aChar) {
            if (Character.isDigit(aChar)) {
                return super.isValidChar(aChar);
            }
            return false;
        }
    }

    /**
     * Subclass of MaskCharacter to handle literal characters in the input string.
     */
    private class LiteralCharacter extends MaskCharacter {
        private char literal;

        public LiteralCharacter(char aChar) {
            literal = aChar;
        }

        public char convert(char aChar) {
            return literal;
        }

        public boolean isLiteral() {
            return true;
        }
    }

    public MaskFormatter() {
        placeholder = ' ';
        characters = emptyCharacters;
    }

    public MaskFormatter(String mask) {
        this();
        setMask(mask);
    }

    /**
     * A null value is formatted as empty text, giving an empty result; any other object goes
     * through its toString. The fresh one-element array is the shared cursor, starting at 0.
     */
    public String format(Object value) {
        String strValue = (value == null) ? "" : value.toString();
        StringBuffer buffer = new StringBuffer();
        String placeholderText = getPlaceholderString();
        applyCharacters(buffer, strValue, new int[1],
                placeholderText, characters);
        return buffer.toString();
    }

    private void applyCharacters(StringBuffer buffer,
                                 String value, int[] index, String placeholderText, MaskCharacter[] characters) {
        // Stops at the first slot reporting false, keeping whatever was appended up to then.
        for (int counter = 0; counter < characters.length; counter++) {
            if (!characters[counter].applyTo(buffer, value, index, placeholderText)) {
                return;
            }
        }
    }
}
