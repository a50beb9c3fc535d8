/*
 * Immutable data for a request, built through Builder; build copies pos, so changing the Builder
 * afterwards does not alter a Config already built.
 */
package com.lorrelix.apkmanager.interfaces;

/**
 * Extra data a request carries: the position (pos) the action was started from.
 */
public class Config {
    private final String pos;

    private Config(Builder builder) {
        this.pos = builder.pos;
    }

    public String getPos() {
        return pos;
    }

    public static class Builder {
        /**
         * Stays null in the built Config unless setPos is called.
         */
        private String pos;

        public Builder setPos(String pos) {
            this.pos = pos;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
