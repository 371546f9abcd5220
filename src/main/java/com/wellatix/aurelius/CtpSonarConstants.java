/*
 * Shared constants giving the rule repository's key and display name.
 */
package com.wellatix.aurelius;

public interface CtpSonarConstants {
    public static final String REPOSITORY_KEY = "ctp-java-rules";
    public static final String REPOSITORY_NAME = "CTP Java Rules";
}
