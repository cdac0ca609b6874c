/*
 * Stand-in for Stripe for Android (billing), which is not served: the card a customer enters,
 * with the library's checks of number (length and Luhn sum), expiry and CVC. See
 * com.stripe.android.Stripe.
 */
package com.stripe.android.model;

import java.util.Calendar;

public class Card {

    private final String number;
    private final String cvc;
    private final Integer expMonth;
    private final Integer expYear;
    private String name;
    private String addressLine1;
    private String addressLine2;
    private String addressCity;
    private String addressState;
    private String addressZip;
    private String addressCountry;

    public static class Builder {
        private final String number;
        private final String cvc;
        private final Integer expMonth;
        private final Integer expYear;
        private String name;
        private String addressLine1;
        private String addressLine2;
        private String addressCity;
        private String addressState;
        private String addressZip;
        private String addressCountry;

        public Builder(String number, Integer expMonth, Integer expYear, String cvc) {
            this.number = number;
            this.expMonth = expMonth;
            this.expYear = expYear;
            this.cvc = cvc;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder addressLine1(String address) {
            this.addressLine1 = address;
            return this;
        }

        public Builder addressLine2(String address) {
            this.addressLine2 = address;
            return this;
        }

        public Builder addressCity(String city) {
            this.addressCity = city;
            return this;
        }

        public Builder addressState(String state) {
            this.addressState = state;
            return this;
        }

        public Builder addressZip(String zip) {
            this.addressZip = zip;
            return this;
        }

        public Builder addressCountry(String country) {
            this.addressCountry = country;
            return this;
        }

        public Card build() {
            Card card = new Card(number, expMonth, expYear, cvc);
            card.name = name;
            card.addressLine1 = addressLine1;
            card.addressLine2 = addressLine2;
            card.addressCity = addressCity;
            card.addressState = addressState;
            card.addressZip = addressZip;
            card.addressCountry = addressCountry;
            return card;
        }
    }

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    public String getNumber() {
        return number;
    }

    public String getCVC() {
        return cvc;
    }

    public Integer getExpMonth() {
        return expMonth;
    }

    public Integer getExpYear() {
        return expYear;
    }

    public boolean validateCard() {
        return validateNumber() && validateExpiryDate() && (cvc == null || validateCVC());
    }

    public boolean validateNumber() {
        if (number == null) {
            return false;
        }
        String raw = number.trim().replaceAll("\\s+|-", "");
        if (!raw.matches("[0-9]+") || !luhn(raw)) {
            return false;
        }
        if (isAmericanExpress(raw)) {
            return raw.length() == 15;
        }
        if (raw.startsWith("300") || raw.startsWith("301") || raw.startsWith("302") || raw.startsWith("303")
                || raw.startsWith("304") || raw.startsWith("305") || raw.startsWith("36") || raw.startsWith("38")) {
            return raw.length() == 14;
        }
        return raw.length() == 16;
    }

    public boolean validateExpiryDate() {
        if (expMonth == null || expMonth < 1 || expMonth > 12 || expYear == null) {
            return false;
        }
        int year = expYear < 100 ? expYear + 2000 : expYear;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        return year > thisYear || (year == thisYear && expMonth >= now.get(Calendar.MONTH) + 1);
    }

    public boolean validateCVC() {
        if (cvc == null || !cvc.trim().matches("[0-9]+")) {
            return false;
        }
        int length = cvc.trim().length();
        String raw = number == null ? "" : number.trim().replaceAll("\\s+|-", "");
        return isAmericanExpress(raw) ? length == 4 : length == 3;
    }

    private static boolean isAmericanExpress(String raw) {
        return raw.startsWith("34") || raw.startsWith("37");
    }

    private static boolean luhn(String raw) {
        int sum = 0;
        boolean doubled = false;
        for (int i = raw.length() - 1; i >= 0; --i) {
            int digit = raw.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
