/*
 * Makes host services from Confluence, Crowd, SAL, the Atlassian scheduler, the plugin system,
 * Active Objects, UPM licensing and the template renderer available as Spring beans in this
 * plugin's own context. Each bean method hands its interface class to importOsgiService and
 * returns the result. Components elsewhere, such as AuditLogScheduler, can then receive these
 * services through constructor or field injection. The @Import adds ModuleFactoryBean and
 * PluginAccessorBean from the same OSGi Java-config library. No bean here holds state of its own;
 * the methods only declare which host services to import.
 */
package com.lanvirio.usermanagement.confluence.configuration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.ContextPathHolder;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.DisabledUserManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.UserChecker;
import com.atlassian.confluence.web.context.HttpContext;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.plugin.DefaultPluginArtifactFactory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugins.osgi.javaconfig.configs.beans.ModuleFactoryBean;
import com.atlassian.plugins.osgi.javaconfig.configs.beans.PluginAccessorBean;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.GroupManager;
import com.atlassian.user.UserManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import static com.atlassian.plugins.osgi.javaconfig.OsgiServices.importOsgiService;

@Configuration
@Import({ModuleFactoryBean.class, PluginAccessorBean.class})
public class AtlassianBeans {

    // Every method below follows this pattern: the return type is the bean type, and
    // importOsgiService looks up the service by that same class.
    @Bean
    public ContextPathHolder contextPathHolder(){
        return importOsgiService(ContextPathHolder.class);
    }

    @Bean
    public UserManager userManager(){
        return importOsgiService(UserManager.class);
    }

    @Bean
    public DisabledUserManager disabledUserManager(){
        return importOsgiService(DisabledUserManager.class);
    }

    @Bean
    public UserChecker userChecker(){
        return importOsgiService(UserChecker.class);
    }

    @Bean
    public MailServerManager mailServerManager(){
        return importOsgiService(MailServerManager.class);
    }

    // Passed into the AuditLogScheduler constructor, which keeps it in a final field;
    // UserAccessor, LoginManager and PermissionManager below reach that constructor the same way.
    @Bean
    public PluginScheduler pluginScheduler(){
        return importOsgiService(PluginScheduler.class);
    }

    @Bean
    public LoginManager loginManager(){
        return importOsgiService(LoginManager.class);
    }

    @Bean
    public PluginSettings pluginSettings(){
        // PluginSettings itself and the factory that yields PluginSettings are exposed as two
        // separate beans of different types.
        return importOsgiService(PluginSettings.class);
    }

    @Bean
    public PluginSettingsFactory pluginSettingsFactory() {
        return importOsgiService(PluginSettingsFactory.class);
    }

    // AuditLogScheduler uses this service to register its job runner and to schedule, query and
    // remove its daily job.
    @Bean
    public SchedulerService schedulerService(){
        return importOsgiService(SchedulerService.class);
    }

    @Bean
    public DirectoryManager directoryManager() {
        return importOsgiService(DirectoryManager.class);
    }

    @Bean
    public CrowdService crowdService() {
        return importOsgiService(CrowdService.class);
    }

    @Bean
    public CrowdDirectoryService crowdDirectoryService() {
        return importOsgiService(CrowdDirectoryService.class);
    }

    @Bean
    public PermissionManager permissionManager() {
        return importOsgiService(PermissionManager.class);
    }

    @Bean
    public WebSudoManager webSudoManager(){
        return importOsgiService(WebSudoManager.class);
    }

    @Bean
    public PluginLicenseManager pluginLicenseManager(){
        return importOsgiService(PluginLicenseManager.class);
    }

    @Bean
    public UserAccessor userAccessor(){
        return importOsgiService(UserAccessor.class);
    }

    @Bean
    public GroupManager groupManager(){
        return importOsgiService(GroupManager.class);
    }

    @Bean
    public BootstrapManager bootstrapManager(){
        return importOsgiService(BootstrapManager.class);
    }

    @Bean
    public DefaultPluginArtifactFactory defaultPluginArtifactFactory(){
        return importOsgiService(DefaultPluginArtifactFactory.class);
    }

    @Bean
    public PluginController pluginController(){
        return importOsgiService(PluginController.class);
    }

    @Bean
    public ApplicationProperties applicationProperties(){
        return importOsgiService(ApplicationProperties.class);
    }

    @Bean
    public PluginAccessor pluginAccessor(){
        return importOsgiService(PluginAccessor.class);
    }

    @Bean
    public TemplateRenderer templateRenderer() {
        return importOsgiService(TemplateRenderer.class);
    }

    @Bean
    public ActiveObjects activeObjects(){
        return importOsgiService(ActiveObjects.class);
    }

    @Bean
    public LicenseService licenseService(){
        return importOsgiService(LicenseService.class);
    }
    @Bean
    public HttpContext httpContext(){
        return importOsgiService(HttpContext.class);
    }

}
