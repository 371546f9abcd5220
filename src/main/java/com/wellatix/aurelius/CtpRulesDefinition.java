package com.wellatix.aurelius;

import java.util.ArrayList;

import org.sonar.api.SonarRuntime;
import org.sonar.api.server.rule.RulesDefinition;
import org.sonarsource.analyzer.commons.RuleMetadataLoader;

/**
 * Declares the CTP Java Rules repository. Each rule's key and parameters come from its check
 * class's annotations; its title, type, severity and description from KEY.json and KEY.html under
 * RESOURCE_FOLDER.
 */
public class CtpRulesDefinition implements RulesDefinition {
    static final String RESOURCE_FOLDER = "com/wellatix/aurelius/rules";

    private final SonarRuntime runtime;

    public CtpRulesDefinition(SonarRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public void define(Context context) {
        NewRepository repository = context.createRepository(CtpSonarConstants.REPOSITORY_KEY, "java")
                .setName(CtpSonarConstants.REPOSITORY_NAME);
        new RuleMetadataLoader(RESOURCE_FOLDER, runtime)
                .addRulesByAnnotatedClass(repository, new ArrayList<>(CtpCheckRegistrar.CHECK_CLASSES));
        repository.done();
    }
}
