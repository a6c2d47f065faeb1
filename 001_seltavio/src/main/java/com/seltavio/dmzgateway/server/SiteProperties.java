package com.seltavio.dmzgateway.server;

import com.seltavio.common.mx.Field;
import com.seltavio.common.mx.StringField;
import com.seltavio.common.mx.UnsignedIntegerField;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;

import java.util.Arrays;
import java.util.List;

/**
 * Who a site is, as it tells the DMZ Gateway when it logs in.
 */
public class SiteProperties {
    private final long siteId;
    private final String siteName;
    private final String host;
    private final long productType;
    private final String version;
    private final SiteConfiguration configuration;

    /**
     * @param pSiteId The site id, 0 when the gateway assigns none.
     * @param pSiteName The site's name.
     * @param pHost The site's host name.
     * @param pProductType The kind of product the site runs.
     * @param pVersion The product's version.
     * @param pConfiguration The site's ports and access policy.
     */
    public SiteProperties(long pSiteId, String pSiteName, String pHost, long pProductType, String pVersion,
                          SiteConfiguration pConfiguration) {
        // No values are checked; nulls and empty strings are sent as given.
        siteId = pSiteId;
        siteName = pSiteName;
        host = pHost;
        productType = pProductType;
        version = pVersion;
        configuration = pConfiguration;
    }

    /**
     * @return The properties as the fields of a login message.
     */
    public List<Field> toFields() {
        // Arrays.asList gives a fixed-size list. The configuration keeps the field id it was built
        // with, so it should have been built with SRVCI_GCFG. The other ids are set here.
        return Arrays.<Field>asList(new UnsignedIntegerField(FieldIdConstants.SRVCI_GSID, siteId),
                new StringField(FieldIdConstants.SRVCI_GSNM, siteName),
                new StringField(FieldIdConstants.SRVCI_GHST, host),
                new UnsignedIntegerField(FieldIdConstants.SRVCI_GPTY, productType),
                new StringField(FieldIdConstants.SRVCI_GVER, version),
                configuration);
    }
}
