/*
 * Orders entries by name using the default-locale Collator, so sorting follows locale rules rather
 * than raw character codes; non-entry arguments throw ClassCastException.
 */
package com.qualeno.app.onboarding.customise;

import java.text.Collator;
import java.util.Comparator;

public class NameAdapter$AlphabeticEntryComparator implements Comparator {
    private final Collator collator = Collator.getInstance();

    @Override
    public int compare(Object lhs, Object rhs) {
        NameAdapter$Entry lhsEntry = (NameAdapter$Entry) lhs;
        NameAdapter$Entry rhsEntry = (NameAdapter$Entry) rhs;
        return collator.compare(lhsEntry.name, rhsEntry.name);
    }
}
