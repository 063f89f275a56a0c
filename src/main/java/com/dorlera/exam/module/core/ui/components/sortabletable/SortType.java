package com.dorlera.exam.module.core.ui.components.sortabletable;

import java.text.Collator;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Locale;

/**
 * Sort types for columns in sortable tables.
 */
public enum SortType {
    /**
     * Represents a dictionary type sort order.
     */
    DICTIONARY(new DictionaryComparator<SortableTableModel.TableColumnData>(Collator.TERTIARY)),

    /**
     * Represents a case insensitive dictionary type sort order.
     */
    DICTIONARY_CASE_INSENSITIVE(new DictionaryComparator<SortableTableModel.TableColumnData>(Collator.PRIMARY)),

    /**
     * Represents an ASCII type sort order.
     */
    ASCIIBETICAL(new ASCIIbeticalComparator<SortableTableModel.TableColumnData>()),

    /**
     * Represents a numeric type sort order.
     */
    NUMERIC(new NumericComparator<SortableTableModel.TableColumnData>());

    private interface LocalizedComparator<T> extends Comparator<T> {
        void setLocale(Locale locale);
    }

    private final LocalizedComparator<SortableTableModel.TableColumnData> comparator;

    private SortType(final LocalizedComparator<SortableTableModel.TableColumnData> comparator) {
        this.comparator = comparator;
    }

    /**
     * Convenience method to convert a string to a sort type.
     *
     * @param string the string to convert.
     * @return Sort type or null if there's no match.
     */
    public static SortType fromString(final String string) {
        for (final SortType sortType : SortType.values()) {
            // Matching ignores case and hyphens in the input and underscores in the names. For
            // example, "dictionary-case-insensitive" and "DictionaryCaseInsensitive" both map to
            // DICTIONARY_CASE_INSENSITIVE. A null string throws NullPointerException.
            if (sortType.name().replaceAll("_", "").equals(string.toUpperCase(Locale.ENGLISH).replaceAll("-", ""))) {
                return sortType;
            }
        }

        return null;
    }

    /**
     * Returns a comparator for this sort type and the specified locale.
     *
     * @param locale locale for the comparator.
     * @return comparator to use in order to sort columns.
     */
    public Comparator<SortableTableModel.TableColumnData> getComparator(final Locale locale) {
        // Each constant holds one shared comparator, so this changes the locale for every caller.
        // Two callers with different locales on different threads can affect each other's results.
        this.comparator.setLocale(locale);
        return this.comparator;
    }

    private static String removeTags(final String html) {
        // Trims the text, then strips tabs and anything shaped like a tag, matching non-greedily.
        // For example, "<b>12</b>" becomes "12".
        return html.trim().replaceAll("\t|\\<.*?>", "");
    }

    private static Number toNumber(final Locale locale, final String html) {
        final String noTags = removeTags(html);
        final StringBuilder buf = new StringBuilder(noTags.length());
        for (final char ch : noTags.toCharArray()) {
            // Keeps only digits, minus signs, commas and periods, so "$1,200 kg" becomes "1,200".
            // The locale's NumberFormat then decides which of these is the grouping or decimal
            // mark.
            if (Character.isDigit(ch) || '-' == ch || ',' == ch || '.' == ch) {
                buf.append(ch);
            }
        }

        final String numericsOnly = buf.toString();

        Number number;
        try {
            number = NumberFormat.getNumberInstance(locale).parse(numericsOnly);
        } catch (final ParseException ex) {
            // Text with no parsable number sorts as zero.
            number = Integer.valueOf(0);
        }
        return number;
    }

    private static final class DictionaryComparator<T extends SortableTableModel.TableColumnData>
            implements LocalizedComparator<T> {
        private final int collatorStrength;
        private Locale locale = Locale.getDefault();

        private DictionaryComparator(final int collatorStrength) {
            this.collatorStrength = collatorStrength;
        }

        public int compare(final T o1, final T o2) {
            // A new Collator is made on every comparison, so it always uses the current locale and
            // strength.
            final Collator collator = Collator.getInstance(this.locale);
            collator.setStrength(this.collatorStrength);
            return collator.compare(removeTags(o1.getContent()), removeTags(o2.getContent()));
        }

        @Override
        public void setLocale(final Locale locale) {
            this.locale = locale;
        }
    }

    private static final class NumericComparator<T extends SortableTableModel.TableColumnData>
            implements LocalizedComparator<T> {
        private Locale locale = Locale.getDefault();

        public int compare(final T o1, final T o2) {
            final double n1 = toNumber(this.locale, o1.getContent()).doubleValue();
            final double n2 = toNumber(this.locale, o2.getContent()).doubleValue();

            return Double.compare(n1, n2);
        }

        @Override
        public void setLocale(final Locale locale) {
            this.locale = locale;
        }
    }

    private static final class ASCIIbeticalComparator<T extends SortableTableModel.TableColumnData>
            implements LocalizedComparator<T> {
        public int compare(final T o1, final T o2) {
            return removeTags(o1.getContent()).compareTo(removeTags(o2.getContent()));
        }

        @Override
        public void setLocale(final Locale locale) {
            // Do nothing
        }
    }
}
