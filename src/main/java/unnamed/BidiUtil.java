package unnamed;

/**
 * Utility methods supporting bidirectional conversion.
 *
 */
public final class BidiUtil
{
    private static byte NEUTRAL = 0;
    private static byte LTR = 1;
    private static byte RTL = 2;

    /**
     * Reorder a text with the bidi algo
     *
     * @param text original text
     * @param baseLevel 0=ltr, 1=rtl
     */
    public static String reorderBidi(String text, byte baseLevel)
    {
        String retStr = null;

        if (text == null)
        {
            return null;
        }

        try
        {
            // baseLevel 1 reverses LTR runs. Any other value is treated as 0 and reverses RTL
            // runs.
            byte defaultRunLevel = BidiUtil.RTL;
            byte alternativeRunLevel = BidiUtil.LTR;
            if (baseLevel == 1)
            {
                defaultRunLevel = BidiUtil.LTR;
                alternativeRunLevel = BidiUtil.RTL;
            }

            char[] characters = text.toCharArray();
            int runStart = -1;
            int runEnd;
            int runLength = -1;
            int startNeutral = -1;
            boolean insideNumRun = false;
            char[] swapBuffer = null;
            byte charType = NEUTRAL;

            for (int pos = 0; pos < characters.length; pos++)
            {
                // If we're not currently looking at a run of text
                // Skip over neutrals (according to 3.3.1 L1)
                if (runStart == -1)
                {
                    // A newline never starts a run, and inside a run it always ends it.
                    if (characters[pos] != '\n')
                    {
                        charType = charType(characters[pos]);
                        if (charType == defaultRunLevel)
                        {
                            runStart = pos;
                            if (isDigit(characters[pos]))
                            {
                                insideNumRun = true;
                            }
                            else
                            {
                                insideNumRun = false;
                            }
                        }
                        else if (baseLevel == 1)
                        {
                            // With an RTL base, brackets outside runs are mirrored, so "(" becomes
                            // ")".
                            characters[pos] = mirrorBracket(characters[pos]);
                        }
                    }
                }
                else
                {
                    // Get the type of the current character.
                    charType = charType(characters[pos]);
                    // A run that began with a digit ends at a space, tab or non-neutral non-digit.
                    // With baseLevel 1, "12 ab" becomes "21 ba".
                    if (insideNumRun)
                    {
                        // According to clause W2 of the unicode bidi algo:
                        // 2. If an EN is preceded by an AN, EN+W+AN than change
                        // the EN to AN....
                        // Since we don't support arab digits, if a char is a tab
                        // or space, or a non-neutral non-digit, we switch the char
                        // direction to the alternative run level
                        if (isSpaceOrTab(characters[pos]) ||
                             (charType != NEUTRAL && !isDigit(characters[pos])))
                            charType = alternativeRunLevel;
                    }

                    // Do we know we're at the end of a block?
                    if (charType == alternativeRunLevel ||
                         characters[pos] == '\n')
                    {
                        // Look back for neutrals
                        if (startNeutral != -1)
                        {
                            // Trailing neutrals after the last same-direction character are left
                            // out of the reversal. pos moves back to the first of them, so the
                            // scan resumes just after it, outside a run.
                            runEnd = startNeutral;
                            startNeutral = -1;
                            pos = runEnd;
                        }
                        else
                        {
                            runEnd = pos;
                        }
                        // Reverse from start of word to end
                        runLength = runEnd - runStart;

                        // Reverse the chunk. The chunk will be converted
                        // to the opposite direction according to:
                        // L2. On each line, reverse the order of any sequence
                        // of characters that occur between two consecutive
                        // occurrences of L or R in the input and which are
                        // at the same level or have a higher (odd numbered)
                        // level.
                        swapBuffer = reverseRange(characters, runStart, runLength,
                                                  swapBuffer);

                        runStart = -1;

                        // Re-examine the current character after a numeric run
                        if (insideNumRun)
                        {
                            insideNumRun = false;
                            // Stepping back one makes the loop increment revisit the character
                            // that ended the numeric run, which may start a new run.
                            pos = pos - 1;
                        }
                    }
                    else if (startNeutral == -1 && charType == NEUTRAL)
                    {
                        // Only the first neutral of a trailing stretch is remembered; a later
                        // same-direction character clears it.
                        startNeutral = pos;
                    }
                    else if (charType == defaultRunLevel)
                    {
                        startNeutral = -1;
                    }
                }
            }

            // We've obviously not hit a word start character
            // the rest are neutral or opposite dir characters. Reverse them to
            // match argument direction.
            if (runStart != -1)
            {
                // A run still open at the end reaches the string end, or the first trailing
                // neutral if there is one. The characters after that have brackets mirrored
                // only with a right-to-left base.
                int runEndLimit;

                // We have a run start and no neutrals. Run the run to its end
                // since we have a same direction character.
                if (startNeutral == -1)                
                {
                    runEndLimit = characters.length;
                }
                else // We may have a few opposite type chars at the end, skip
                // them and start inspecting from first neutral.
                {
                    runEndLimit = startNeutral;
                }
                // Reverse from start of word to end
                runLength = runEndLimit - runStart;
                
                swapBuffer = reverseRange(characters, runStart, runLength,
                                          swapBuffer);
                // Now handle all the remaining neutral chars by mirroring them (right-to-left base only)
                for (int counter = runEndLimit; baseLevel == 1 && counter < characters.length; counter++)
                {
                    characters[counter] = mirrorBracket(characters[counter]);
                }
            }
            retStr = new String(characters);
        }
        catch(Throwable t)
        {
            // Any Throwable is returned as its toString text rather than rethrown.
            retStr = t.toString();
        }
        
        return retStr;
    }
    
    /**
     * Strip Unicode bidirectional marks out of a string.
     *
     */
    public static String stripDirectionMarks(String text)
    {
        if (text == null)
        {
            return null;
        }
        StringBuffer stripedText = new StringBuffer(text.length());
        char currentChar = 0;
        for (int counter = 0; counter < text.length(); counter++)
        {
            currentChar = text.charAt(counter);
            // Left-to-right mark and right-to-left mark
            if (currentChar != '\u200e' &&
                 currentChar != '\u200f' )
            {
                stripedText.append(currentChar);
            }
        }
        return stripedText.toString();        
    }
    
    /**
     * Chars up to 255 are LTR only for ASCII letters and digits, otherwise neutral. 1488 to 1514
     * are RTL, and every other char above 255 is LTR.
     */
    private static byte charType(char c)
    {
        byte type = NEUTRAL;
        if (c <= 255)
        {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                 || (c >= '0' && c <= '9'))
            {
                type = LTR;
            }
        }
        else if (c >= 1488 && c <= 1514)
        {
            type = RTL;
        }
        else
        {
            type = LTR;
        }
        return type;
    }

    private static boolean isDigit(char c)
    {
        if (c >= '0' && c <= '9')
        {
            return true;
        }
        return false;
    }

    private static boolean isSpaceOrTab(char c)
    {
        if (c == '\t' || c == ' ')
        {
            return true;
        }
        return false;
    }

    /**
     * Reverses chars[start, start+length) in place. swapBuffer is reused when it is large enough
     * and is returned for the next call. "abcde" with start 1 and length 3 becomes "adcbe".
     */
    private static char[] reverseRange(char[] chars, int start, int length,
                                       char[] swapBuffer)
    {
        int end = start + length;

        if (swapBuffer == null || swapBuffer.length < length)
        {
            swapBuffer = new char[length];
        }

        int j = length - 1;

        for (int i = start; i < end; i++, j--)
        {
            swapBuffer[j] = chars[i];
        }
        for (int i = start; i < end; i++)
        {
            chars[i] = swapBuffer[i - start];
        }
        return swapBuffer;
    }

    /**
     * Swaps each paired bracket, including '<' and '>'. Any other char is returned unchanged.
     */
    private static char mirrorBracket(char c)
    {
        char newChar = c;
        switch(c)
        {
            case ')':
                newChar = '(';
                break;
            case '(':
                newChar = ')';
                break;
            case ']':
                newChar = '[';
                break;
            case '[':
                newChar = ']';
                break;
            case '}':
                newChar = '{';
                break;
            case '{':
                newChar = '}';
                break;
            case '<':
                newChar = '>';
                break;
            case '>':
                newChar = '<';
                break;
        }
        return newChar;
    }
}
