/*
 * Runs the three extensions in the order SonarQube uses them: the plugin lists its extensions, the
 * rules definition builds the repository, and the registrar hands over the check classes. The last
 * assertion ties the registered classes to the repository's rules, so the two lists cannot drift
 * apart.
 */
package com.wellatix.aurelius;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.SonarRuntime;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.server.rule.RulesDefinition;
import org.sonar.api.utils.Version;
import org.sonar.plugins.java.api.CheckRegistrar;
import org.sonar.plugins.java.api.JavaCheck;

class CtpSonarPluginTest {

    @Test
    void plugin_declares_the_repository_and_registers_its_checks() {
        SonarRuntime runtime = SonarRuntimeImpl.forSonarQube(Version.create(9, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY);
        Plugin.Context pluginContext = new Plugin.Context(runtime);
        new CtpSonarPlugin().define(pluginContext);
        assertThat(pluginContext.getExtensions()).containsExactly(CtpRulesDefinition.class, CtpCheckRegistrar.class);

        RulesDefinition.Context rulesContext = new RulesDefinition.Context();
        new CtpRulesDefinition(runtime).define(rulesContext);
        RulesDefinition.Repository repository = rulesContext.repository(CtpSonarConstants.REPOSITORY_KEY);
        assertThat(repository.name()).isEqualTo("CTP Java Rules");
        assertThat(repository.language()).isEqualTo("java");
        // Eleven is the size of CHECK_CLASSES, and each rule must have received a title and a
        // description from its resource files.
        assertThat(repository.rules()).hasSize(11).allSatisfy(rule -> {
            assertThat(rule.name()).isNotBlank();
            assertThat(rule.htmlDescription()).isNotBlank();
        });
        // This pins down the parameter key that profiles use. ChecksTest sets the value through a
        // field with a different name, nonCompliantEntities.
        assertThat(repository.rule("CTPJAVA011").params()).extracting(RulesDefinition.Param::key).containsExactly("ClassesToDetect");

        CheckRegistrar.RegistrarContext registrarContext = new CheckRegistrar.RegistrarContext();
        new CtpCheckRegistrar().register(registrarContext);
        assertThat(registrarContext.repositoryKey()).isEqualTo(CtpSonarConstants.REPOSITORY_KEY);
        List<Class<? extends JavaCheck>> registered = new ArrayList<>();
        registrarContext.checkClasses().forEach(registered::add);
        // Keys are compared without regard to order, because the registrar's list order and the
        // repository's rule order need not match.
        assertThat(registered).hasSize(11).extracting(check -> check.getAnnotation(org.sonar.check.Rule.class).key())
                .containsExactlyInAnyOrderElementsOf(repository.rules().stream().map(RulesDefinition.Rule::key)::iterator);
    }
}
