/*
 * Converts Latin-script text, such as a romanized name, into Arabic script through a fixed,
 * ordered chain of regex replacements in convert, nearly all of them case-insensitive. Digraphs
 * and position-dependent patterns run before the single-letter rules. Position means word start
 * after ^, a space or a hyphen, and word end before $, a space or a hyphen. Each later rule
 * therefore sees only what earlier ones left in Latin. Where a spelling is ambiguous,
 * pairAlternative and tripleAlternative read the shared static mode: "one" returns the first
 * choice, and otherwise they insert a parenthesized group that expandAlternatives splits into
 * comma-separated variants.
 */
package com.peltalia.pos.util;

public class TransliterateArabic {
    /**
     * Shared by both alternative helpers; the default "one" makes them return only their first
     * argument.
     */
    static String mode = "one";

    public static String convert(String input) {
        String s = input;

        // we treat 'j' as an Arabic one.
        // 'w' and 'y' can be a consonant or a vowel, but here are treated
        // in most cases as an consonant, so no double alternative available
        // --- Specials ---
        s = s.replaceAll("(?i),", "\u060C");
        // Input parentheses become square brackets, so any ( left later comes only from the
        // alternative helpers that expandAlternatives looks for.
        s = s.replaceAll("\\(", "[");
        s = s.replaceAll("\\)", "]");
        s = s.replaceAll("\\[", "[");
        s = s.replaceAll("\\]", "]");
        // --- Word start ---
        s = s.replaceAll("(?i)^pn", "\u0646");
        s = s.replaceAll("(?i)\\spn", " \u0646");
        s = s.replaceAll("(?i)-pn", "-\u0646");
        // --- Single letter conversions ---
        s = s.replaceAll("(?i)ph", "\u0641");
        s = s.replaceAll("(?i)bb|pp", "\u0628");
        s = s.replaceAll("(?i)b|p", "\u0628");
        // ch before a vowel keeps that vowel in Latin so the vowel rules below still see it.
        s = s.replaceAll("(?i)cha", pairAlternative("\u0634", "\u062C")+"a");
        s = s.replaceAll("(?i)che", pairAlternative("\u0634", "\u062C")+"e");
        s = s.replaceAll("(?i)chi", pairAlternative("\u0634", "\u062C")+"i");
        s = s.replaceAll("(?i)cho", pairAlternative("\u0634", "\u062C")+"o");
        s = s.replaceAll("(?i)chu", pairAlternative("\u0634", "\u062C")+"u");
        s = s.replaceAll("(?i)chy", pairAlternative("\u0634", "\u062C")+"y");

        // Word-initial chr and chl are fixed here, before the general ch rule can claim them.
        s = s.replaceAll("(?i)^chr", "\u0643\u0631");
        s = s.replaceAll("(?i)\\schr", " \u0643\u0631");
        s = s.replaceAll("(?i)-chr", "-\u0643\u0631");
        s = s.replaceAll("(?i)^chl", "\u0643\u0644");
        s = s.replaceAll("(?i)\\schl", " \u0643\u0644");
        s = s.replaceAll("(?i)-chl", "-\u0643\u0644");

        // The three-letter cc forms run first, so cc and ce below only meet what remains.
        s = s.replaceAll("(?i)cce|cci|ccy", "\u0643\u0633\u064A");
        s = s.replaceAll("(?i)cc", pairAlternative("\u0643", "\u062A\u0634"));
        s = s.replaceAll("(?i)ce|ci|cy", "\u0633\u064A");
        s = s.replaceAll("(?i)sch", "\u0633\u0643");
        s = s.replaceAll("(?i)tch", pairAlternative("\u0643", "\u062A\u0634"));
        s = s.replaceAll("(?i)ch", pairAlternative("\u0643", "\u062A\u0634"));
        s = s.replaceAll("(?i)ck", "\u0643");
        s = s.replaceAll("(?i)c", "\u0643");
        s = s.replaceAll("(?i)dd", "\u062F");
        s = s.replaceAll("(?i)dj", "\u062C");
        // hd at word end is dropped completely, and this must happen before d is converted.
        s = s.replaceAll("(?i)hd$", "");
        s = s.replaceAll("(?i)hd\\s", " ");
        s = s.replaceAll("(?i)hd-", "-");
        s = s.replaceAll("(?i)d", "\u062F");
        s = s.replaceAll("(?i)ff|vv", "\u0641");
        s = s.replaceAll("(?i)f|v", "\u0641");

        // --- Start group 'gh', depend on first letter ---
        s = s.replaceAll("(?i)^gh", "\u0642");
        s = s.replaceAll("(?i)\\sgh", " \u0642");
        s = s.replaceAll("(?i)-gh", "-\u0642");
        // --- End group 'gh' ---
        s = s.replaceAll("(?i)gh$", tripleAlternative("\u0641", "\u0642", ""));
        s = s.replaceAll("(?i)gh\\s", tripleAlternative("\u0641", "\u0642", "")+" ");
        s = s.replaceAll("(?i)gh-", tripleAlternative("\u0641", "\u0642", "")+"-");
        // --- Middle of word ---
        s = s.replaceAll("(?i)gh", pairAlternative("\u0642", ""));

        s = s.replaceAll("(?i)gg", "\u0642");
        s = s.replaceAll("(?i)gn", "\u0646");
        // A word-final g has a fixed form; any other g falls to the pair at 613.
        s = s.replaceAll("(?i)g$", "\u0642");
        s = s.replaceAll("(?i)g\\s", "\u0642 ");
        s = s.replaceAll("(?i)g-", "\u0642-");
        s = s.replaceAll("(?i)g", pairAlternative("\u0642", "\u062C"));
        // hai is handled before the h rules below would remove or convert its h.
        s = s.replaceAll("(?i)hai", "\u0647\u0627\u064A");
        s = s.replaceAll("(?i)hm$", "");
        s = s.replaceAll("(?i)hm\\s", " ");
        s = s.replaceAll("(?i)hm-", "-");
        s = s.replaceAll("(?i)hn$", "");
        s = s.replaceAll("(?i)hn\\s", " ");
        s = s.replaceAll("(?i)hn-", "-");
        s = s.replaceAll("(?i)ht$", "");
        s = s.replaceAll("(?i)ht\\s", " ");
        s = s.replaceAll("(?i)ht-", "-");
        // Word-initial h is removed. An h still left after the consonant digraphs becomes a letter
        // at 682.
        s = s.replaceAll("(?i)^h", "");
        s = s.replaceAll("(?i)\\sh", " ");
        s = s.replaceAll("(?i)-h", "-");

        s = s.replaceAll("(?i)j", "\u062C");
        s = s.replaceAll("(?i)kh", "\u062E");
        s = s.replaceAll("(?i)kk", "\u0643");
        s = s.replaceAll("(?i)^kn", "\u0646");
        s = s.replaceAll("(?i)\\skn", " \u0646");
        s = s.replaceAll("(?i)-kn", "-\u0646");
        s = s.replaceAll("(?i)k", "\u0643");
        s = s.replaceAll("(?i)^ll", "\u064A");
        s = s.replaceAll("(?i)\\sll", " \u064A");
        s = s.replaceAll("(?i)-ll", "-\u064A");
        s = s.replaceAll("(?i)ll", "\u0644");
        s = s.replaceAll("(?i)l", "\u0644");
        s = s.replaceAll("(?i)^mb", "\u0628");
        s = s.replaceAll("(?i)\\smb", " \u0628");
        s = s.replaceAll("(?i)-mb", "-\u0628");
        s = s.replaceAll("(?i)^mc", "\u0645\u064A\u0643");
        s = s.replaceAll("(?i)\\smc", " \u0645\u064A\u0643");
        s = s.replaceAll("(?i)-mc", "-\u0645\u064A\u0643");
        s = s.replaceAll("(?i)mm", "\u0645");
        s = s.replaceAll("(?i)m", "\u0645");
        s = s.replaceAll("(?i)nn|nw", "\u0646");
        s = s.replaceAll("(?i)n", "\u0646");
        s = s.replaceAll("(?i)qu", "\u0642\u0648");
        s = s.replaceAll("(?i)q", "\u0642");
        s = s.replaceAll("(?i)rr", "\u0631");
        s = s.replaceAll("(?i)r", "\u0631");
        s = s.replaceAll("(?i)sh", "\u0634");
        s = s.replaceAll("(?i)ss", "\u0633");
        s = s.replaceAll("(?i)^ts", "\u0633");
        s = s.replaceAll("(?i)\\sts", " \u0633");
        s = s.replaceAll("(?i)-ts", "-\u0633");
        s = s.replaceAll("(?i)s", "\u0633");
        // Case-sensitive on purpose: only a capital T at word end gets this letter, so callers
        // mark that ending by capitalizing it.
        s = s.replaceAll("T$", "\u0629");
        s = s.replaceAll("T\\s", "\u0629 ");
        s = s.replaceAll("T-", "\u0629-");
        s = s.replaceAll("(?i)^tz", "\u0632");
        s = s.replaceAll("(?i)\\stz", " \u0632");
        s = s.replaceAll("(?i)-tz", "-\u0632");
        // A word-final th is fixed, while a th inside a word uses the pair.
        s = s.replaceAll("(?i)th$", "\u062B");
        s = s.replaceAll("(?i)th\\s", "\u062B ");
        s = s.replaceAll("(?i)th-", "\u062B-");
        s = s.replaceAll("(?i)th", pairAlternative("\u062B", "\u0630"));
        s = s.replaceAll("(?i)tt", "\u062A");
        s = s.replaceAll("(?i)t", "\u062A");
        s = s.replaceAll("(?i)ww", "\u0648");
        s = s.replaceAll("(?i)w", "\u0648");
        s = s.replaceAll("(?i)^x", "\u0632");
        s = s.replaceAll("(?i)\\sx", " \u0632");
        s = s.replaceAll("(?i)-x", "-\u0632");
        // An x not at word start becomes two letters.
        s = s.replaceAll("(?i)x", "\u0643\u0633");
        s = s.replaceAll("(?i)zz", "\u0632");
        s = s.replaceAll("(?i)z", "\u0632");

        // --- Vowels ---
        s = s.replaceAll("(?i)h", "\u0647");
        // --- Alif with hamza ---
        s = s.replaceAll("(?i)^a|^u|^o", "\u0623");
        s = s.replaceAll("(?i)\\sa|\\su|\\so", " \u0623");
        s = s.replaceAll("(?i)-a|-u|-o", "-\u0623");
        s = s.replaceAll("(?i)^e|^i", "\u0625");
        s = s.replaceAll("(?i)\\se|\\si", " \u0625");
        s = s.replaceAll("(?i)-e|-i", "-\u0625");
        s = s.replaceAll("(?i)ai", "\u064A");
        s = s.replaceAll("(?i)au", "\u0648");
        // Only doubled or word-final a is written; for example "aa" gives one letter. A single
        // medial a survives until the deletion at 711.
        s = s.replaceAll("(?i)a{2,}|a$", "\u0627");
        s = s.replaceAll("(?i)a\\s", "\u0627 ");
        s = s.replaceAll("(?i)a-", "\u0627-");
        s = s.replaceAll("(?i)e{2,}|e$|ea|ei", "\u064A");
        s = s.replaceAll("(?i)e\\s", "\u064A ");
        s = s.replaceAll("(?i)e-", "\u064A-");
        s = s.replaceAll("(?i)i$|ia|ie", "\u064A");
        s = s.replaceAll("(?i)i\\s", "\u064A ");
        s = s.replaceAll("(?i)i-", "\u064A-");
        // io runs before the o rules so it keeps both letters.
        s = s.replaceAll("(?i)io", "\u064A\u0648");
        s = s.replaceAll("(?i)o{2,}|o$", "\u0648");
        s = s.replaceAll("(?i)o\\s", "\u0648 ");
        s = s.replaceAll("(?i)o-", "\u0648-");
        s = s.replaceAll("(?i)ou|ow", "\u0648");
        s = s.replaceAll("(?i)uu", "\u0648");
        s = s.replaceAll("(?i)u", "\u0648");
        s = s.replaceAll("(?i)y", "\u064A");

        // --- End substitution ---
        s = s.replaceAll("(?i)o|e|a|i", "");
        // The question mark gets its Arabic form.
        s = s.replaceAll("(?i)\\?", "\u061F");

        return expandAlternatives(s);
    }

    /**
     * Without a "(" the string is returned unchanged; with mode "one" the input never contains
     * one. Otherwise it takes the text before the first "(" as prefix and the text after the next
     * ")" as suffix. For each option it recurses on prefix + option + suffix. Non-empty results
     * are joined with a comma and two spaces.
     */
    private static String expandAlternatives(String s) {
        int pos1, pos2;
        String pre;
        String post;
        String options;

        pos1 = s.indexOf("(");
        if (pos1 == -1)
            return s;
        pre = s.substring(0, pos1);
        pos1++;
        pos2 = s.indexOf(")", pos1);
        options = s.substring(pos1, pos2 - pos1);
        pos2++;
        post = s.substring(pos2);

        String tmp = "";
        String sTmp;
        String[] optiontabs = options.split("(?i)|");
        for (int i = 0; i < optiontabs.length; i++) {
            sTmp = expandAlternatives(pre + optiontabs[i] + post);
            if (!"".equals(sTmp)) {
                if (!"".equals(tmp))
                    tmp += ",  ";
                tmp += sTmp;
            }
        }

        return tmp;
    }

    /**
     * Returns the first choice in mode "one"; otherwise it returns both choices as a (s1|s2) group
     * for expandAlternatives.
     */
    private static String pairAlternative(String s1, String s2) {
        if ( mode == "one" )
            return s1;
        return "("+s1+"|"+s2+")";
    }
    /**
     * Works the same way with three choices. An empty third choice lets the letter be left out.
     */
    private static String tripleAlternative(String s1, String s2, String s3) {
        if ( mode == "one" )
            return s1;
        return "("+s1+"|"+s2+"|"+s3+")";
    }
}
