/*
 * Replaces each character of a string with a different character whose rendered width under a
 * given Paint is as close as possible. A static initializer builds one shared, shuffled table of
 * characters from fixed code-point ranges. scrambleText scans that table from a random start for
 * each input character. The table order changes with each process start because the shuffle is
 * seeded from the clock.
 */
package app.overlay;

import android.graphics.Paint;
import android.os.SystemClock;

import java.util.Random;

public class TextScrambler {
    public static char[] charTable;
    static {
        long startTime = SystemClock.elapsedRealtime();
        Random rand = new Random(System.currentTimeMillis());
        // Pairs of inclusive start and end code points; a pair (10, 12) would add three codes.
        int[] charList = new int[]{0x0020, 0x00FF, 0x0400, 0x04FF, 0x0900, 0x097F, 0x2E80, 0x2EFF, 0x2F00, 0x2FDF, 0x3000, 0x303F,
                0x31C0, 0x31EF, 0x3200, 0x32FF, 0x3300, 0x33FF};
        int rangeCount = 0;
        for (int rangeIndex = 0; rangeIndex < charList.length; rangeIndex+= 2) {
            rangeCount += (charList[rangeIndex + 1] - charList[rangeIndex] + 1);
        }
        int[] charCodeList = new int[rangeCount];
        int charRangIndex = 0;
        for (int rangeIndex = 0; rangeIndex < charList.length; rangeIndex+= 2) {
            for (int nextCode = charList[rangeIndex]; nextCode <= charList[rangeIndex + 1]; ++nextCode) {
                charCodeList[charRangIndex++] = nextCode;
            }
        }
        char[] charTable = new char[rangeCount];
        for (int charCodeIndex = 0; charCodeIndex < charCodeList.length; ++charCodeIndex) {
            char[] tempValue = Character.toChars(charCodeList[charCodeIndex]);
            if (tempValue != null && tempValue.length == 1) {
                charTable[charCodeIndex] = tempValue[0];
            } else {
                charTable[charCodeIndex] = ' ';
            }
        }
        // Shuffle the character table
        for (int charCodeIndex = charTable.length; --charCodeIndex > 0; ) {
            int nextSwap = rand.nextInt(charCodeIndex);
            char currentCharCode = charTable[nextSwap];
            charTable[nextSwap] = charTable[charCodeIndex];
            charTable[charCodeIndex] = currentCharCode;
        }
        TextScrambler.charTable = charTable;
        long elapsedTime = SystemClock.elapsedRealtime();
    }
    public static String scrambleText(String text, Random rand, Paint paint) {
        char[] oldText = text.toCharArray();
        char[] newText = new char[oldText.length];
        for (int index = 0; index < oldText.length; ++index) {
            // Stays a space if every table entry is skipped as a match of the original.
            char currentCharacter = ' ';
            char oldChar = oldText[index];
            char similarChar = oldText[index];
            float bestWidthDiff = Float.MAX_VALUE;
            float width = paint.measureText(oldText, index, 1);
            char[] tempValue = new char[1];
            // A random start spreads the choice among equally wide candidates, because only a
            // strictly smaller difference replaces the current best.
            int startIndex = rand.nextInt(charTable.length);
            for (int charIndex = 0; charIndex < charTable.length; ++charIndex) {
                tempValue[0] = charTable[(charIndex + startIndex) % charTable.length];
                // Candidates equal to the original, ignoring case, are skipped, so 'a' is never
                // replaced by 'a' or 'A'.
                if (tempValue[0] != oldChar && Character.toLowerCase(tempValue[0]) != Character.toLowerCase(similarChar)) {
                    float checkWidth = paint.measureText(tempValue, 0, 1);
                    float checkWidthDiff = width - checkWidth;
                    if (Math.abs(checkWidthDiff) < bestWidthDiff) {
                        bestWidthDiff = Math.abs(checkWidthDiff);
                        currentCharacter = tempValue[0];
                    }
                    // Example: original width 10 and candidates measuring 12, 9.5, then 10 pick
                    // 12, then 9.5, then stop on the exact match.
                    if (width == checkWidth) break;
                }
            }
            newText[index] = currentCharacter;
        }
        return new String(newText);
    }
}
