package com.wellatix.aurelius;

import org.sonar.api.Plugin;

/**
 * Entry point that SonarQube loads: the rule repository on the server side and the registrar that
 * hands the checks to the Java analyzer during analysis.
 */
public class CtpSonarPlugin implements Plugin {
    @Override
    public void define(Context context) {
        context.addExtensions(CtpRulesDefinition.class, CtpCheckRegistrar.class);
    }
}
