/*
 * A cursor-based scanner over a whole text held as a char array, with one position that every read
 * and jump moves. jumpTo passes a marker string, jumpFloat skips separators to the next number and
 * readFloat parses it; countFloats counts numbers with jumpFloat and jumpPastFloat, then restores
 * the position. getNext and peekNext index the array directly, so hasNext must be checked first.
 */
package com.Game.Utils;

import com.Game.Game;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringParse {
    /**
     * Reads the whole stream up front and closes it; parsing starts at position 0.
     */
    public StringParse(InputStream istream) {
        String iContents = convertStreamToString(istream);
        m_string = iContents.toCharArray();
        m_pos = 0;
    }

    StringParse(String iContent, Integer iPos) {
        m_string = iContent.toCharArray();
        m_pos = iPos;
    }

    public String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // readLine strips the line endings and each line, including the last, gets a
                // single \n back, so \r\n input ends up with \n only.
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            // A read error is only logged; whatever was read before it is still returned and
            // parsed.
            Game.printStackTrace(e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Game.printStackTrace(e);
            }
        }
        return sb.toString();
    }

    public Integer getPos() {
        return m_pos;
    }

    public void setPos(Integer iPos) {
        m_pos = iPos;
    }

    public char getNext() {
        char c = m_string[m_pos];
        m_pos = m_pos + 1;
        return c;
    }

    public char peekNext() {
        char c = m_string[m_pos];
        return c;
    }

    public Integer length() {
        return m_string.length;
    }

    public boolean hasNext() {
        if (m_pos < m_string.length)
            return true;

        return false;
    }

    /**
     * Steps back one char to undo a getNext; nothing stops the position from going below 0.
     */
    public void reverse() {
        m_pos -= 1;
    }

    public boolean jumpTo(String iMatch) {
        boolean iFound = false;
        char[] m_s = m_string;
        // Searches by matching the first char, then comparing the rest. On success the cursor
        // lands just past the match: jumpTo("v ") in "xv 1" leaves the position at 3. iMatch must
        // not be empty.
        char m_ss = iMatch.charAt(0);
        int l = iMatch.length();
        int i = m_pos;
        int len = m_s.length;
        for (; i < len; ++i) {
            if (m_s[i] == m_ss) {
                iFound = true;
                for (int k = 1; iFound && k < l; ++k) {
                    if (i + k < m_s.length) {
                        if (m_s[i + k] != iMatch.charAt(k)) {
                            iFound = false;
                        }
                    } else {
                        iFound = false;
                    }
                }
                if (iFound) {
                    m_pos = i + l;
                    return true;
                }
            }
        }

        // On failure the cursor is left at the end of the text, so later reads see nothing.
        m_pos = i;
        return false;
    }

    public boolean jumpFloat() {
        //   123.456
        char[] m_s = m_string;
        int i = m_pos;
        int len = m_string.length;
        // Skips spaces, commas, tabs and line breaks. It stops at a sign or digit and returns
        // true, or at any other char and returns false with the cursor on that char, so ".5" is
        // not recognised.
        for ( ; i < len; ++i) {
            char iChar = m_s[i];
            switch(iChar) {
                case ' ':
                case ',':
                case '\t':
                case '\r':
                case '\n':
                    continue;
                case '-':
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
                    m_pos = i;
                    return true;
                default:
                    m_pos = i;
                    return false;
            }
        }
        m_pos = i;
        return false;
    }

    public void jumpPastFloat() {
        //   123.456
        char[] m_s = m_string;
        int i = m_pos;
        int len = m_s.length;
        // Consumes only digits, '.' and '-', so an exponent such as 1e5 stops at 'e'.
        for ( ; i < len; ++i) {
            char iChar = m_s[i];
            switch(iChar) {
                case '-':
                case '.':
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
                    continue;
                default:
                    m_pos = i;
                    return;
            }
        }
        m_pos = i;
    }

    /**
     * Parses digits by hand: the integer part builds up as t*10+num and each fractional digit is
     * divided by a growing power of ten. For example, "-1.25" gives 1, then 1+2/10, then
     * 1.2+5/100, times -1 = -1.25. Separators before the first digit are skipped, but one after a
     * digit ends the number.
     */
    public float readFloat() {
        int is_neg = 1;
        float t = 0;
        boolean is_dp = false;
        int dp = 10;
        boolean has_read = false;
        char[] m_s = m_string;
        int i = m_pos;
        int len = m_string.length;
        for ( ; i < len; ++i) {
            char iChar = m_s[i];
            boolean is_ws = false;
            int num = -1;
            boolean is_end = false;
            switch(iChar) {
                case '-':
                    // A '-' anywhere in the number, not only at the start, makes the result
                    // negative.
                    is_neg = -1;
                    break;
                case ' ':
                    is_ws = true;
                    break;
                case ',':
                    is_ws = true;
                    break;
                case '.':
                    is_dp = true;
                    break;
                case '0':
                    num = 0;
                    break;
                case '1':
                    num = 1;
                    break;
                case '2':
                    num = 2;
                    break;
                case '3':
                    num = 3;
                    break;
                case '4':
                    num = 4;
                    break;
                case '5':
                    num = 5;
                    break;
                case '6':
                    num = 6;
                    break;
                case '7':
                    num = 7;
                    break;
                case '8':
                    num = 8;
                    break;
                case '9':
                    num = 9;
                    break;
                case '\t':
                    is_ws = true;
                    break;
                case '\r':
                    is_ws = true;
                    break;
                case '\n':
                    is_ws = true;
                    break;
                default:
                    is_end = true;
            }
            // Any other char stops the read without consuming it, leaving the cursor on it.
            if (is_end)
                break;
            if (is_ws) {
                if (has_read) {
                    break;
                }
            } else if (num != -1) {
                has_read = true;
                if (is_dp) {
                    // dp goes 10, 100, 1000, so each later fractional digit weighs a tenth of the
                    // one before.
                    t += (float)num/(float)dp;
                    dp *= 10;
                } else t = t * 10 + num;
            }
        }
        m_pos = i;
        return t * is_neg;
    }

    public int countFloats() {
        // The position is saved and restored so that counting consumes no input.
        Integer iStart = getPos();
        int iNum = 0;
        while (jumpFloat()) {
            jumpPastFloat();
            ++iNum;
        }
        setPos(iStart);
        return iNum;
    }

    public char[] m_string;
    public Integer m_pos;
}
