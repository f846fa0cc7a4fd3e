/*
 * Finds the value of one attribute in an X.500 distinguished name written in RFC 2253 string form.
 * findValue copies the name into a char array and walks it with a cursor: nextKeyword reads an
 * attribute type, then a value reader handles a quoted, hex (#...) or plain value with backslash
 * escapes, repeating until the requested type matches. All readers share the cursor fields and
 * leave pos on whatever follows the value. The plain and quoted readers write decoded characters
 * back into the same array behind the cursor, which is why findValue makes a fresh copy on each
 * call.
 */
package app.tls;

import javax.security.auth.x500.X500Principal;

final class DistinguishedNameParser {
    private char[] chars;
    /**
     * Start of the token being read.
     */
    private int beg;
    /**
     * Read cursor into chars.
     */
    private int pos;
    /**
     * Exclusive end of the token; in plain and quoted values it is also the write index, which
     * never passes pos.
     */
    private int end;

    private final String dn;

    private final int dnLength;
    /**
     * Index where a run of spaces began inside a plain value, used to cut that run off when it
     * ends the value.
     */
    private int trailingStart;

    public DistinguishedNameParser(X500Principal principal) {
        // Uses the RFC 2253 string form, so the parser sees the commas, backslash escapes and #hex
        // values that format produces.
        this.dn = principal.getName("RFC2253");
        this.dnLength = this.dn.length();
    }

    private String readEscapedValue() {

        // end starts equal to pos and grows only when a character is written, so every write lands
        // at or behind the character being read. Example: in CN=a\,b the escape decodes to one
        // character, and the value comes out as a,b.
        this.end = (this.beg = this.pos);

        while (true) {
            if (this.pos >= this.dnLength)
                return new String(this.chars, this.beg, this.end - this.beg);

            switch (this.chars[this.pos]) {
                case '+':
                case ',':
                case ';':
                    return new String(this.chars, this.beg, this.end - this.beg);
                case '\\':
                    this.chars[(this.end++)] = readEscapedChar();
                    this.pos += 1;
                    break;
                case ' ':
                    // A run of spaces is copied in full, but if a separator or the end follows,
                    // the value is cut at trailingStart. Example: CN=a b ,O=x reads a b, keeping
                    // the inner space and dropping the final one.
                    this.trailingStart = (this.end++);
                    this.pos += 1;
                    this.chars[this.trailingStart] = ' ';

                    while ((this.pos < this.dnLength) && (this.chars[this.pos] == ' ')) {
                        this.chars[(this.end++)] = ' ';
                        this.pos += 1;
                    }

                    // trailing spaces before the end or a separator are not part of the value
                    if ((this.pos == this.dnLength) || (this.chars[this.pos] == ',')
                            || (this.chars[this.pos] == '+') || (this.chars[this.pos] == ';'))
                        return new String(this.chars, this.beg, this.trailingStart - this.beg);
                    break;

                default:
                    this.chars[(this.end++)] = this.chars[this.pos];
                    this.pos += 1;
            }
        }
    }

    private char readEscapedChar() {
        // pos moves from the backslash to the escaped character; a backslash as the last character
        // is rejected.
        this.pos += 1;

        if (this.pos == this.dnLength) {

            throw new IllegalStateException("Unexpected end of DN: " + this.dn);
        }

        // These characters stand for themselves after a backslash; anything else must begin a
        // two-digit hex byte.
        switch (this.chars[this.pos]) {
            case '*':
            case '+':
            case ',':
            case ';':
            case '<':
            case '=':
            case '>':
            case '\\':
            case ' ':
            case '%':
            case '_':
            case '"':
            case '#':
                return this.chars[this.pos];

        }

        return readUtf8Char();
    }

    private char readUtf8Char() {
        // pos points at the first hex digit; after this step it sits on the second, and the caller
        // advances past it.
        int res = readHexByte(this.pos);
        int count;
        this.pos += 1;

        if (res < 128) {

            return (char) res;
        }

        // Bytes 128 to 191 cannot start a sequence and bytes above 247 are not lead bytes, so both
        // decode to a question mark.
        if ((res < 192) || (res > 247))
            return '?';

        // the lead byte tells how many continuation bytes follow
        if (res <= 223) {
            count = 1;
            // The mask keeps the payload bits of the lead byte. Example: for the escapes \C3\A9
            // the lead is 195, so count is 1 and res becomes 3; the continuation 169 passes the
            // check, giving 3 * 64 + 41 = 233, the character é.
            res &= 31;
        } else if (res <= 239) {
            count = 2;
            res &= 15;
        } else {
            count = 3;
            res &= 7;
        }

        for (int i = 0; i < count; i++) {
            this.pos += 1;

            // Each continuation byte must be written as another backslash escape; otherwise
            // decoding stops with a question mark.
            if ((this.pos == this.dnLength) || (this.chars[this.pos] != '\\'))
                return '?';
            this.pos += 1;
            int next = readHexByte(this.pos);
            this.pos += 1;

            // Continuation bytes must have the form 10xxxxxx.
            if ((next & 0xC0) != 128)
                return '?';

            res = (res << 6) + (next & 0x3F);
        }

        return (char) res;
    }

    private String readHexString() {
        // pos is on the #, and at least four more characters must follow it.
        if (this.pos + 4 >= this.dnLength) {
            throw new IllegalStateException("Unexpected end of DN: " + this.dn);
        }

        this.beg = this.pos;

        while (true) {
            this.pos += 1;
            if ((this.pos == this.dnLength) || (this.chars[this.pos] == '+')
                    || (this.chars[this.pos] == ',') || (this.chars[this.pos] == ';')) {
                this.end = this.pos;
                break;
            }

            // A space ends the hex string, and the spaces after it are skipped so that pos lands
            // on what follows.
            if (this.chars[this.pos] == ' ') {
                this.end = this.pos;
                this.pos += 1;

                while ((this.pos < this.dnLength) && (this.chars[this.pos] == ' ')) {
                    this.pos += 1;
                }

                break;
            }
            if ((this.chars[this.pos] >= 'A') && (this.chars[this.pos] <= 'F')) {
                // to lower case
                this.chars[this.pos] = (char) (this.chars[this.pos] + ' ');
            }
        }

        int length = this.end - this.beg;
        // The span includes the #, so an odd length of at least 5 means an even number of hex
        // digits encoding two or more bytes: #0a0b has length 5 and passes, while #0a0 has length
        // 4 and fails.
        if ((length < 5) || ((length & 0x1) == 0)) {
            throw new IllegalStateException("Unexpected end of DN: " + this.dn);
        }

        // decoding checks that every pair is a valid hex byte
        byte[] bytes = new byte[length / 2];
        // Starts one past the # and steps two digits per byte.
        int p = this.beg + 1;
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) readHexByte(p);
            p += 2;
        }

        // Returns the hex text itself, # included and with A to F lowered, not the decoded bytes.
        return new String(this.chars, this.beg, length);
    }

    private String nextKeyword() {
        // Leading spaces are skipped; reaching the end here means there are no more attributes,
        // and null is returned.
        while ((this.pos < this.dnLength) && (this.chars[this.pos] == ' ')) {
            this.pos += 1;
        }

        if (this.pos == this.dnLength)
            return null;

        this.beg = this.pos;

        this.pos += 1;

        while ((this.pos < this.dnLength) && (this.chars[this.pos] != '=') && (this.chars[this.pos] != ' ')) {
            this.pos += 1;
        }

        // A keyword must be followed by = (spaces may come first); reaching the end before that is
        // an error.
        if (this.pos >= this.dnLength) {
            throw new IllegalStateException("Unexpected end of DN: " + this.dn);
        }

        this.end = this.pos;

        if (this.chars[this.pos] == ' ') {
            while ((this.pos < this.dnLength) && (this.chars[this.pos] != '=') && (this.chars[this.pos] == ' '))
                this.pos += 1;
            if ((this.chars[this.pos] != '=') || (this.pos == this.dnLength)) {
                throw new IllegalStateException("Unexpected end of DN: " + this.dn);
            }

        }

        // Steps over the = and any spaces, so pos rests on the first character of the value.
        this.pos += 1;

        while ((this.pos < this.dnLength) && (this.chars[this.pos] == ' ')) {
            this.pos += 1;
        }

        // strip an "OID." prefix from the keyword
        if ((this.end - this.beg > 4) && (this.chars[(this.beg + 3)] == '.')
                && ((this.chars[this.beg] == 'O') || (this.chars[this.beg] == 'o'))
                && ((this.chars[(this.beg + 1)] == 'I') || (this.chars[(this.beg + 1)] == 'i'))
                && ((this.chars[(this.beg + 2)] == 'D') || (this.chars[(this.beg + 2)] == 'd'))) {
            // An OID. prefix in any letter case is dropped, so OID.x and x match the same
            // attribute type.
            this.beg += 4;
        }

        return new String(this.chars, this.beg, this.end - this.beg);
    }

    private String readQuotedValue() {
        // Skips the opening quote. Characters inside are copied down to end with escapes decoded,
        // and a quote that is never closed is rejected.
        this.pos += 1;
        this.end = (this.beg = this.pos);

        while (true) {

            if (this.pos == this.dnLength) {
                throw new IllegalStateException("Unexpected end of DN: " + this.dn);
            }

            if (this.chars[this.pos] == '"') {
                break;
            }

            if (this.chars[this.pos] == '\\')
                this.chars[this.end] = readEscapedChar();
            else {
                this.chars[this.end] = this.chars[this.pos];
            }

            this.pos += 1;
            this.end += 1;
        }

        // Skips the closing quote and any spaces after it.
        this.pos += 1;
        while ((this.pos < this.dnLength) && (this.chars[this.pos] == ' ')) {
            this.pos += 1;
        }

        return new String(this.chars, this.beg, this.end - this.beg);
    }

    private int readHexByte(int position) {
        // Both digits must lie inside the name; upper and lower case letters are both accepted.
        if (position + 1 >= this.dnLength) {
            throw new IllegalStateException("Malformed DN: " + this.dn);
        }

        int value = 0;

        switch (this.chars[position]) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                value = (this.chars[position] - '0') << 4;
                break;
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
                // Subtracting W maps a to 10, just as subtracting 7 maps A to 10, so f and F both
                // give 15.
                value = (this.chars[position] - 'W') << 4;
                break;
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
                value = (this.chars[position] - '7') << 4;
                break;
            default:
                throw new IllegalStateException("Malformed DN: " + this.dn);
        }

        switch (this.chars[(position + 1)]) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                value += (this.chars[(position + 1)] - '0');
                break;
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
                value += (this.chars[(position + 1)] - 'W');
                break;
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
                value += (this.chars[(position + 1)] - '7');
                break;
            default:
                throw new IllegalStateException("Malformed DN: " + this.dn);
        }

        return value;
    }

    public String findValue(String attributeType) {
        // All cursor state is reset and chars is recopied because an earlier call may have
        // overwritten the array while decoding.
        this.pos = 0;
        this.beg = 0;
        this.end = 0;
        this.trailingStart = 0;
        this.chars = this.dn.toCharArray();

        String keyword = nextKeyword();
        if (keyword == null) {
            return null;
        }

        while (true) {
            String value;

            if (this.pos == this.dnLength) {
                return null;
            }

            // The first character of the value selects the reader; a separator right after = means
            // an empty value.
            switch (this.chars[this.pos]) {
                case '"':
                    value = readQuotedValue();
                    break;
                case '#':
                    value = readHexString();
                    break;
                case '+':
                case ',':
                case ';':
                    value = "";
                    break;
                case '\\':
                    value = readEscapedValue();
                    break;
                default:
                    value = readEscapedValue();
            }

            // The comparison ignores case and returns the first match in the order of the RFC 2253
            // string, so later attributes of the same type are never reached.
            if (attributeType.equalsIgnoreCase(keyword)) {
                return value;
            }

            // Reaching the end right after a value, with no match found, returns null.
            if (this.pos >= this.dnLength) {
                return null;
            }

            // Only a separator may follow a value, and +, comma and semicolon are treated alike,
            // so the parts of a multi-valued name are searched like separate attributes.
            if ((this.chars[this.pos] != ',') && (this.chars[this.pos] != ';')
                    && (this.chars[this.pos] != '+')) {
                throw new IllegalStateException("Malformed DN: " + this.dn);
            }

            this.pos += 1;
            // A separator with no keyword after it, such as a trailing comma, is rejected.
            keyword = nextKeyword();
            if (keyword == null)
                throw new IllegalStateException("Malformed DN: " + this.dn);
        }
    }
}
