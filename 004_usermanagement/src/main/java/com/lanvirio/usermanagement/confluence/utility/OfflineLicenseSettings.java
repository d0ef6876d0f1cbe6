package com.lanvirio.usermanagement.confluence.utility;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.MultiProductLicenseDetails;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.lanvirio.license.MoLicenseDetails;
import com.lanvirio.license.MoLicenseManager;
import com.lanvirio.license.constants.MoPluginKey;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named
@JiraComponent
@ConfluenceComponent
public class OfflineLicenseSettings {
	private static Log LOGGER = LogFactory.getLog(OfflineLicenseSettings.class);
	private PluginSettings pluginSettings;
	private PluginLicenseManager pluginLicenseManager;
	private MoLicenseManager licenseManager;

	@ComponentImport
	private LicenseHandler licenseHandler;

	private LicenseService licenseService;

	public OfflineLicenseSettings(PluginLicenseManager pluginLicenseManager, PluginSettingsFactory pluginSettingsFactory,
			LicenseHandler licenseHandler,MoLicenseManager licenseManager,LicenseService licenseService) {
		this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
		this.pluginLicenseManager = pluginLicenseManager;
		this.licenseManager  = licenseManager;
		this.licenseHandler = licenseHandler;
		this.licenseService = licenseService;
	}
	
	public boolean isOfflineLicenseValid(String licenseKey) {
		
        // Data Center short-circuits before the key is read, so even an empty or missing key
        // passes.
        if (isDatacenter())
            return true;
        
        MoPluginKey pluginKey = MoPluginKey.CONFLUENCE_BUM;
        String serverId = licenseHandler.getServerId();
        LOGGER.debug("serverID = " + serverId);
        if ("".equals(licenseKey)) {
            LOGGER.debug("license key is empty");
            return false;
        }
        MoLicenseDetails licenseDetails = licenseManager.verifyAndFetchDetails(licenseKey, serverId, pluginKey);
        if (licenseDetails == null) {
            LOGGER.error("Unable to fetch license details object");
            return false;
        }
        
        // check for whether the valid key entered for the selected user tier
        int userTier = getLicensedUserTier();
        LOGGER.debug(" user tier = " + userTier);
        
        // The key must be issued for exactly the host's maximum user count. A larger or smaller
        // count both fail.
        if (userTier != licenseDetails.getUserTier()) {
            LOGGER.error("User tier does not match with Licensed User Tier");
            return false;
        }
        
        String licenseExpireDate = licenseDetails.getExpiryDate();
        
        // Any negative result fails here, so an unparseable expiry date also rejects the key.
        if (getDaysLeftToExpire(licenseExpireDate) < 0) {
            LOGGER.error("License has expired");
            return false;
        }
        return true;
    }
	public boolean isOfflineLicenseValid() {
		
		String licenseKey = getOfflineLicenseKey();	
        return isOfflineLicenseValid(licenseKey);
    }
	 public int getLicensedUserTier() {
		 try {
			 @SuppressWarnings("deprecation")
			 ConfluenceLicense license = licenseService.retrieve();
			 int userTier = license.getMaximumNumberOfUsers();
			 LOGGER.debug("userTier is :- "+userTier);
	        return userTier;
		 }catch(Exception e) {
			 LOGGER.error("Error occured", e);
			 // A result of 0 makes the tier comparison fail unless the verified license also
			 // reports tier 0.
			 return 0;
		 }
       
    }
	public boolean isDatacenter() {
        final Collection<MultiProductLicenseDetails> allProductLicenses = licenseHandler.getAllProductLicenses();
        // only the first product license decides
        for (final MultiProductLicenseDetails productLicenseDetails : allProductLicenses) {
            return productLicenseDetails.isDataCenter();
        }
        // Having no product licenses at all counts as not Data Center.
        return false;
    }
	public ArrayList<String> getLicenseDetails() {
		ArrayList<String> details = new ArrayList<>();
		try {
			String licenseKey = getOfflineLicenseKey();
	        if(licenseKey == ""){
	        	LOGGER.debug("license key is empty");
	        	return null;
	        }
	        MoPluginKey pluginKey = MoPluginKey.CONFLUENCE_BUM;
	        String serverId = licenseHandler.getServerId();
	        // The list holds the server ID first and the expiry date second. Null is returned
	        // instead when the key is missing, fails verification or has an unparseable date.
	        details.add(serverId);
	        LOGGER.debug("serverID = " + serverId);
	        MoLicenseDetails licenseDetails = licenseManager.verifyAndFetchDetails(licenseKey, serverId, pluginKey);
            if(licenseDetails == null){
            	LOGGER.error("Unable to fetch license details object");
            	return null;
            }
	        String expiryDate = licenseDetails.getExpiryDate();
	        Date licenseExpireDate = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS").parse(expiryDate);
	        details.add(licenseExpireDate.toString());
	        return details;
		} catch (Exception e) {
			LOGGER.error("An exception occured why fetching expiry date", e);
		}
		return null;
	}
	
	public Integer getDaysLeftToExpire(String licenseExpireDateString) {
		try {
			 // The string must match this pattern exactly and is read in the JVM's default time
			 // zone. A new formatter is built on each call because SimpleDateFormat is not
			 // thread-safe.
			 Date licenseExpireDate = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS").parse(licenseExpireDateString);
             LOGGER.debug("licenseExpireDate = " + licenseExpireDate.toString());
             Date currentDate = new Date();
             LOGGER.debug("currentDate = " + currentDate);
             // Integer division truncates toward zero, so 36 hours left gives 1, and 12 hours past
             // expiry gives 0 rather than -1. The license therefore still counts as valid for up
             // to a day after it expires.
             Integer daysLeft = (int)( (licenseExpireDate.getTime() - currentDate.getTime())/(86400000L));
             if(daysLeft >= 0) {
            	 LOGGER.debug("Days Left to Expire : "+daysLeft);
            	 return daysLeft;
             }else {
            	 LOGGER.debug("License Expired.");
            	 // The result is -2 when expired and -1 when the date cannot be parsed. Callers
            	 // that only test for a negative value treat both as invalid.
            	 return -2;
             }
	        
		}catch(Exception e) {
			LOGGER.error("An exception occurs while calculating days left to expire", e);
		}
		return -1;
	}

	public String getOfflineLicenseKey() {
		// A missing or blank stored value comes back as "", so callers only have to check for "".
		return StringUtils
				.defaultIfBlank((String) pluginSettings.get("lanvirio.usermanagement.OFFLINE_LICENSE_KEY"), "");
	}
}
