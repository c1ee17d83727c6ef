/*
 * Converts strings to upper-case pinyin without tones using pinyin4j: one syllable per Chinese
 * character, and the upper-cased character itself for anything else. From that it derives an index
 * key and a sort order. getFirstChar supplies the A–Z or # key, and LanguageComparator_CN orders
 * names so that each key's names form one run, with # last.
 */
package com.ralnodor.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.Comparator;

/**
 * Pinyin of Chinese names, for the letter index of the school list.
 */
public class MyPinyinControler {
    /**
     * Every conversion shares this format, set once in the static block; the upper case it gives
     * is what lets the A to Z check in getFirstChar work.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    /**
     * The upper-case pinyin initial of the first character, its own upper case for a Latin letter,
     * and "#" for anything else.
     */
    public static String getFirstChar(String str) {
        String pinyin = getPinyin(str);
        if (pinyin.length() > 0 && pinyin.charAt(0) >= 'A' && pinyin.charAt(0) <= 'Z') {
            return pinyin.substring(0, 1);
        }
        return "#";
    }

    private static String getPinyin(String str) {
        StringBuilder builder = new StringBuilder();
        // Null converts to the empty string, which getFirstChar maps to #.
        if (str == null) {
            return "";
        }
        for (char c : str.toCharArray()) {
            String[] pinyins = null;
            try {
                // A character with several readings takes the first one listed.
                pinyins = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            // Characters with no pinyin, such as digits or Latin letters, are kept upper-cased:
            // "1中" becomes "1ZHONG", whose key is #.
            builder.append(pinyins == null || pinyins.length == 0 ? String.valueOf(Character.toUpperCase(c)) : pinyins[0]);
        }
        return builder.toString();
    }

    /**
     * Orders by initial first, "#" last, so that each initial's names stand together, then by the
     * whole pinyin.
     */
    public static class LanguageComparator_CN implements Comparator<String> {
        @Override
        public int compare(String lhs, String rhs) {
            String firstL = getFirstChar(lhs);
            String firstR = getFirstChar(rhs);
            if (!firstL.equals(firstR)) {
                if (firstL.equals("#")) {
                    return 1;
                }
                if (firstR.equals("#")) {
                    return -1;
                }
                return firstL.compareTo(firstR);
            }
            // Names with the same key compare by full pinyin: "北京" (BEIJING) sorts before "Boston"
            // (BOSTON).
            return getPinyin(lhs).compareTo(getPinyin(rhs));
        }
    }
}
