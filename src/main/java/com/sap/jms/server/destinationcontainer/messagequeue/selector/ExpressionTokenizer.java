/*
 * Splits a filter expression string into tokens one at a time: comparison and arithmetic
 * operators, parentheses, commas, quoted strings, numbers, words and case-insensitive keywords
 * such as AND or LIKE. The type, text and numeric value of the latest token are kept in fields. A
 * caller drives it with nextToken, which skips blanks, dispatches on the first character and hands
 * words to getIdent and numbers to getNumber; getCurToken, getLong and getDouble then read the
 * result. All methods share the position state: curCharPos advances as input is consumed,
 * lastCharPos records where the last nextToken began so pushBack can rewind one token, and error
 * messages report curCharPos.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.selector;

public class ExpressionTokenizer implements Instructions
{


    /**
     * Only these four characters separate tokens; other whitespace, such as a carriage return, is
     * not skipped and reaches the invalid-character error in nextToken.
     */
    static final String Delim = " \n\t\f";
    /**
     * Never null: the constructor substitutes an empty string, so hasMoreTokens is false at once
     * and nextToken throws the end-of-input error.
     */
    String str;
    // current token
    String curToken;
    // current token value if Long
    long intValue;
    // current token value if double
    double doubleValue;
    // current token type
    byte tokenType;
    // current position in the string
    int curCharPos;
    // last token start position
    int lastCharPos;
    // start lenght of the message
    int len;

    /**
     * Reports curCharPos, which is why several callers move curCharPos onto the offending
     * character before throwing; e.g. the end-of-input error on a 10-character string reads
     * "Unexpected end of file." followed by "at position 10.".
     */
    public String getErrorMsg(String desc) {
        return desc + '\n'
                + "at position " + getCurrentPosition() + ".";
    }

    public long getLong() {
        return intValue;
    }

    public double getDouble() {
        return doubleValue;
    }

    /**
     * Literal tokens return their text. Keywords and operators return their name from
     * Instructions.TOKEN_NAMES, which is indexed by the type code.
     */
    public String getCurToken() {
        switch (tokenType) {
            case Instructions.IDENTIFIER :
            case Instructions.INTEGER :
            case Instructions.DOUBLE :
            case Instructions.STRINGLITERAL :
                // For strings this is the content without the outer quotes and with doubled quotes
                // collapsed; for hexadecimal or L-suffixed integers it is the digits without the
                // "0x" prefix or the suffix.
                return curToken;
            default :
                return Instructions.TOKEN_NAMES[tokenType];
        }
    }

    public ExpressionTokenizer(String message) {
        str = message;
        if (str == null) str = "";
        // start parse str from 0 token
        curCharPos = 0;
        lastCharPos = curCharPos;
        // length of str
        len = str.length();
        curToken = "";
        tokenType = Instructions.UNKNOWN;
    }

    /**
     * Rewinds to where the previous nextToken call started, before any blanks it skipped. Only one
     * level is kept, and the token fields are not restored, so the caller reads the token again by
     * calling nextToken.
     */
    public void pushBack() {
        curCharPos = lastCharPos;
    }

    public int getCurrentPosition() {
        return curCharPos;
    }

    /**
     * Sets both positions so that a following pushBack cannot jump back before the new position.
     */
    public void setCurrentPosition(int position) {
        curCharPos = position;
        lastCharPos = curCharPos;
    }

    public boolean hasMoreTokens() {
        // Skipping blanks moves curCharPos, so calling this between tokens also moves the position
        // that later error messages report.
        skipDelimiters();
        return curCharPos < len;
    }

    void skipDelimiters() {
        while (curCharPos < len
                && Delim.indexOf(str.charAt(curCharPos)) != -1)
            curCharPos++;
    }

    void getIdent() {
        int start_position;
        // nextToken has already accepted the first character as an identifier start, so the scan
        // begins one past it and stops at the first character that cannot continue an identifier.
        for (start_position = curCharPos + 1;
                start_position < len
                        && Character.isJavaIdentifierPart(
                        str.charAt(start_position));
             start_position++);
        curToken = str.substring(curCharPos, start_position);
        tokenType = Instructions.IDENTIFIER;
        curCharPos = start_position;
        // Keywords match case-insensitively, e.g. "and" or "And" both give AND, while curToken
        // keeps the original spelling; any other word stays IDENTIFIER.
        String lexem = curToken.toUpperCase();
        if (lexem.equals("AND"))
            tokenType = Instructions.AND;
        else if (lexem.equals("OR"))
            tokenType = Instructions.OR;
        else if (lexem.equals("NOT"))
            tokenType = Instructions.NOT;
        else if (lexem.equals("IS"))
            tokenType = Instructions.IS;
        else if (lexem.equals("IN"))
            tokenType = Instructions.IN;
        else if (lexem.equals("BETWEEN"))
            tokenType = Instructions.BETWEEN;
        else if (lexem.equals("NULL"))
            tokenType = Instructions.NULL;
        else if (lexem.equals("LIKE"))
            tokenType = Instructions.LIKE;
        else if (lexem.equals("TRUE"))
            tokenType = Instructions.TRUE;
        else if (lexem.equals("FALSE"))
            tokenType = Instructions.FALSE;
        else if (lexem.equals("ESCAPE"))
            tokenType = Instructions.ESCAPE;
    }

    /**
     * Reads a numeric literal starting at curCharPos and sets tokenType to INTEGER or DOUBLE. A
     * leading zero selects radix 8 and "0x" radix 16; one '.' makes a double; 'e' or 'E' outside
     * hex starts an exponent with an optional sign; 'l' or 'L' ends an integer. The scan stops at
     * a blank, an operator, a parenthesis or a comma, and any other character raises an error.
     */
    void getNumber() throws ExpressionTokenizerErrorException {
        boolean isExp = false;
        boolean isFloat = false;
        boolean isLongInt = false;
        int start_position = 0;
        int radix = 10;
        char ch = '0';
        // identify radix from the number prefix
        try {
            // try to identify a first character
            start_position = curCharPos;
            ch = str.charAt(start_position);
            // test for leading '0' and try to identify next character, if it exist
            if (ch == '0') {
                start_position++;
                // For a literal that is just "0" at the end of the input this charAt throws before
                // radix changes, so the catch restarts at the first character with radix 10 and
                // the value is 0.
                ch = str.charAt(start_position);
                // Only a lowercase 'x' selects hexadecimal. With radix 8 the leading zero stays in
                // the parsed text, e.g. "017" gives 15 and "09" fails both parse attempts with an
                // Invalid Long error; "0.5" still becomes a double, since radix only affects
                // integers.
                if (ch == 'x') {
                    radix = 16;
                    start_position++;
                }
                else radix = 8;
            }
        }
        catch (Exception e) {
            // if exception this is exception for out of string bound -
            // we catch exception and go further
            start_position = curCharPos;
        }
        // The loop starts after any prefix, e.g. for "0x1F" it sees '1' and 'F', and it ends with
        // start_position one past the last character of the literal.
        for (; start_position < len; start_position++) {
            ch = str.charAt(start_position);
            // go to possible various letters for numbers with different radix
            if (!Character.isDigit(ch)) {
                // The exponent test comes first, so after an 'e' even a '.' or an 'L' is rejected,
                // e.g. "1e5.0" fails at the dot.
                if (isExp) {
                    // exponential number may only be followed by a delimiter
                    if (Delim.indexOf(ch) != -1
                            || ch == '+' || ch == '-'
                            || ch == '/' || ch == '*'
                            || ch == '<'|| ch == '>'
                            || ch == '=' || ch == '('
                            || ch == ')'|| ch == ',') break;
                    else throw new ExpressionTokenizerErrorException(
                            getErrorMsg("Invalid symbol in number : " + ch));
                }
                else if (ch == '.') {
                    if (isFloat) {
                        // Moving curCharPos onto the second point makes the message report that
                        // character, e.g. position 3 for "1.2.3".
                        curCharPos = start_position;
                        throw new ExpressionTokenizerErrorException(
                                getErrorMsg("Too many point's in double"));
                    }
                    else isFloat = true;
                }
                // '\ e' or '\ E' signs that we go in the exponentially number
                else if ((ch == 'e' || ch == 'E') && radix != 16) {
                    isExp = true;
                    // get next char
                    if (start_position + 1 < len) {
                        ch = str.charAt(start_position + 1);
                        // The sign right after the exponent letter is consumed here, so "1e-5" is
                        // one literal and the '-' is not read as a minus operator.
                        if (ch == '+' || ch == '-') start_position++;
                    }
                }
                // long can be only integer
                else if (ch == 'l' || ch == 'L') {
                    if (isFloat) {
                        curCharPos = start_position;
                        throw new ExpressionTokenizerErrorException(getErrorMsg(
                                "Illegal character in double - " + ch));
                    }
                    isLongInt = true;
                    // get next element
                    if (start_position + 1 < len) {
                        ch = str.charAt(start_position + 1);
                        // The suffix must end the literal, so "10L5" fails here, while "10L)" and
                        // a "10L" at the end of the input pass.
                        if (Delim.indexOf(ch) == -1
                                && ch != '*'
                                && ch != ')'
                                && ch != '('
                                && ch != '='
                                && ch != ','
                                && ch != '/'
                                && ch != '+'
                                && ch != '-'
                                && ch != '>'
                                && ch != '<') {
                            curCharPos = start_position + 1;
                            throw new ExpressionTokenizerErrorException(
                                    getErrorMsg("Invalid symbol in number : " +
                                            ch));
                        }
                    }
                }
                else if (Delim.indexOf(ch) != -1
                        || ch == '+' || ch == '-'
                        || ch == '/' || ch == '*'
                        || ch == '<'|| ch == '>'
                        || ch == '=' || ch == '('
                        || ch == ')'|| ch == ',')
                    break;
                // possible radix is 10, 16 or 8
                else if (radix == 16 && "abcdefABCDEF".indexOf(ch) != -1);
                else {
                    // Letters a-f are only allowed in radix 16; any other character lands here,
                    // e.g. "12a" reports position 2.
                    curCharPos = start_position;
                    throw new ExpressionTokenizerErrorException(
                            getErrorMsg("Invalid symbol" + "j" +
                                    "gb in number : " + ch));
                }
            }
        }

        if (isFloat || isExp) {
            try {
                // The double is parsed from the whole text starting at curCharPos, e.g. ".5" gives
                // 0.5 and "1e+5" gives 100000.0.
                doubleValue =
                        Double.parseDouble(curToken =
                                str.substring(curCharPos, start_position));
            }
            catch (NumberFormatException ee) {
                // curCharPos has not moved yet, so this message points at the start of the
                // literal.
                throw new ExpressionTokenizerErrorException(
                        getErrorMsg("Invalid double " + ee));
            }
            curCharPos = start_position;
            tokenType = Instructions.DOUBLE;
        }
        else {
            // end_position drops a trailing L, so "10L" parses "10", and the curCharPos shift
            // below drops "0x", so "0x1F" parses "1F" in radix 16 as 31.
            int end_position = start_position;
            try {
                // shift current character start position in string after '\ x' of radix if it is 16
                if (radix == 16)
                    curCharPos += 2;
                if (isLongInt)
                    end_position--;
                intValue =
                        Long.parseLong(curToken =
                                str.substring(curCharPos, end_position), radix);
            }
            catch (NumberFormatException ee) {
                // value out of positive range - if its negation parses,
                // clamp it to Long.MAX_VALUE
                try {
                    // e.g. "9223372036854775808" overflows, but its negation is exactly
                    // Long.MIN_VALUE, so the value becomes Long.MAX_VALUE; one more digit makes
                    // both parses fail.
                    intValue =
                            Long.parseLong("-" + curToken, radix);
                    intValue = Long.MAX_VALUE;
                }
                catch (NumberFormatException e) {
                    throw new ExpressionTokenizerErrorException(
                            getErrorMsg("Invalid Long " + ee));
                }
            }
            // start_position still counts the suffix, so the L is consumed even though it was left
            // out of the parsed text.
            curCharPos = start_position;
            // after method get Long tokenType is INTEGER
            tokenType = Instructions.INTEGER;
        }
    }

    /**
     * Stores the type, text or value of the next token in the fields and returns the type. It
     * throws when only blanks remain, so a caller tests hasMoreTokens first to detect a normal
     * end.
     */
    public byte nextToken() throws ExpressionTokenizerErrorException {
        // save last token position for pushBack()
        lastCharPos = curCharPos;
        // no tocken exception
        if (!hasMoreTokens())
            throw new ExpressionTokenizerErrorException(
                    getErrorMsg("Unexpected end of file."));
        char ch = str.charAt(curCharPos);

        switch (ch) {
            case '=' :
                tokenType = Instructions.EQUAL;
                curCharPos++;
                break;
            // Two-character operators are matched first: "<=" gives LESSEQUAL and "<>" gives
            // NOTEQUAL, and the length check handles a '<' that ends the input.
            case '<' :
                curCharPos++;
                if (curCharPos >= len) tokenType = Instructions.LESS;
                else if (str.charAt(curCharPos) == '=') {
                    curCharPos++;
                    tokenType = Instructions.LESSEQUAL;
                }
                else if (str.charAt(curCharPos) == '>') {
                    curCharPos++;
                    tokenType = Instructions.NOTEQUAL;
                }
                else tokenType = Instructions.LESS;
                break;
            case '>' :
                curCharPos++;
                if (curCharPos >= len) tokenType = Instructions.GREATER;
                else if (str.charAt(curCharPos) == '=') {
                    curCharPos++;
                    tokenType = Instructions.GREATEREQUAL;
                }
                else tokenType = Instructions.GREATER;
                break;
            case '(' :
                tokenType = Instructions.LBRACKET;
                curCharPos++;
                break;
            case ')' :
                tokenType = Instructions.RBRACKET;
                curCharPos++;
                break;
            case '\'':
                // A doubled quote inside a literal stands for one quote: for 'it''s' the first
                // indexOf stops at the second quote and adds "it", then the inner loop copies from
                // that quote up to the closing one and adds "'s", giving it's. A literal with no
                // closing quote raises "Closing ' not found.".
                curToken = "";
                int start_position;
                do {
                    curCharPos++;
                    start_position = str.indexOf('\'', curCharPos);
                    if (start_position == -1)
                        throw new ExpressionTokenizerErrorException(
                                getErrorMsg("Closing ' not found."));
                    else {
                        curToken += str.substring(curCharPos, start_position);
                        curCharPos = start_position + 1;
                        while (curCharPos < str.length()
                                && str.charAt(curCharPos) == '\'') {
                            start_position =
                                    str.indexOf('\'', curCharPos + 1);
                            if (start_position == -1)
                                throw new ExpressionTokenizerErrorException(
                                        getErrorMsg("Closing ' not found."));
                            else curToken +=
                                    str.substring(
                                            curCharPos, start_position);
                            curCharPos = start_position + 1;
                        }
                    }
                }
                while (curCharPos < len && str.charAt(curCharPos) == '\'');
                tokenType = Instructions.STRINGLITERAL;
                break;
            case '/':
                tokenType = Instructions.DIVIDE;
                curCharPos++;
                break;
            case '*':
                tokenType = Instructions.MULTIPY;
                curCharPos++;
                break;
            case ',':
                tokenType = Instructions.COMMA;
                curCharPos++;
                break;
            case '+':
                tokenType = Instructions.PLUS;
                curCharPos++;
                break;
            case '-':
                tokenType = Instructions.MINUS;
                curCharPos++;
                break;
            default:
                // The identifier-start test comes first, so letters, '_' and '$' begin words,
                // while a digit or a '.' begins a number such as ".5".
                if (Character.isJavaIdentifierStart(ch))
                    getIdent();
                else if (
                        Character.isDigit(ch) || ch == '.') {
                    getNumber();
                }
                else
                    throw new ExpressionTokenizerErrorException(
                            getErrorMsg(
                                    "Invalid Character '" + ch + "'"));
        }
        return tokenType;
    }
}
