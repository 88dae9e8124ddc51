/*
 * Reads and writes the descriptor of a packaged extension. The File overload opens the archive as
 * a zip, parses its extension.xml entry and passes the root element to the Element overload. That
 * overload fills a new instance through its setters and the license-resource map. buildDocument
 * turns an instance back into an extension element tree. The constructor is private, so instances
 * come only from the two load methods.
 */
package br.com.meldaria.skw.environment.pkgextension;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class SkWExtensionsDescriptor {

	private String id;
	
	private String description;
	
	private String version;
	
	private String platformMinVersion;
	
	private String buildTimestamp;
	
	private BigDecimal vendorId;
	
	private String vendorName;
	
	private String signature;

	private BigDecimal defaultModuleLicense;
	
	/**
	 * Keyed by resource id. Because load puts each parsed resource under its id, a repeated id in
	 * the XML replaces the earlier entry. Being a HashMap, iteration in buildDocument does not
	 * follow the XML order.
	 */
	private Map<String, LicenseResource> licenseResource = new HashMap<>();
	
	private SkWExtensionsDescriptor() {
		
	}
	
	public static void main(String[] args) throws Exception {
		
		File extFile = new File("D:\\tarefa\\ControleVeiculos.ext");
		
		load(extFile);
		
	}
	
	/**
	 * The scalar fields are read with the required-content helper, while vendor id, default module
	 * and resource module use the BigDecimal helper. The vendor element is taken with getChild and
	 * is not checked for absence here.
	 */
	public static SkWExtensionsDescriptor load(Element extensionElem) throws Exception {
		
		SkWExtensionsDescriptor skWextDes = new SkWExtensionsDescriptor();
		skWextDes.setId(XMLUtils.getRequiredContentChildAsString(extensionElem, "id"));
		skWextDes.setDescription(XMLUtils.getRequiredContentChildAsString(extensionElem, "description"));
		skWextDes.setVersion(XMLUtils.getRequiredContentChildAsString(extensionElem, "version"));
		skWextDes.setPlatformMinVersion(XMLUtils.getRequiredContentChildAsString(extensionElem, "platform-min-version"));
		skWextDes.setBuildTimestamp(XMLUtils.getRequiredContentChildAsString(extensionElem, "build-timestamp"));
		skWextDes.setSignature(XMLUtils.getRequiredContentChildAsString(extensionElem, "signature"));

		Element vendorElem = extensionElem.getChild("vendor");
		skWextDes.setVendorId(XMLUtils.getContentChildAsBigDecimal(vendorElem, "id"));
		skWextDes.setVendorName(XMLUtils.getRequiredContentChildAsString(vendorElem, "name"));
		
		Element licenseByRsrcElem = extensionElem.getChild("license-by-resource");
		// The license-by-resource block is mandatory. Without it the method throws before any
		// resource is read, even though the header fields are already set.
		if (licenseByRsrcElem == null) {
			throw new IllegalStateException("As informações controle de licença da extensão não foram encontradas!");
		}
		skWextDes.setDefaultModuleLicense(XMLUtils.getContentChildAsBigDecimal(licenseByRsrcElem, "default-module"));
		List<Element> resourceList = licenseByRsrcElem.getChildren("resource");
		
		// The map is filled through the getter because there is no setter. The getter hands out
		// the live field, so these puts land in the descriptor itself.
		Map<String, LicenseResource> licResources = skWextDes.getLicenseResource();
		for (Element resourceElem : resourceList) {
			LicenseResource licRsrc = new LicenseResource();
			licRsrc.setId(XMLUtils.getRequiredContentChildAsString(resourceElem, "id"));
			licRsrc.setModule(XMLUtils.getContentChildAsBigDecimal(resourceElem, "module"));
			
			List<Element> optionalsElem = resourceElem.getChildren("optional");
			for (Element optElem : optionalsElem) {
				// Each optional child adds one BigDecimal to the resource's optionals, in document
				// order.
				licRsrc.getOptionals().add(XMLUtils.getContentAsBigDecimal(optElem));
			}
			
			licResources.put(licRsrc.getId(), licRsrc);
		}
		
		return skWextDes;
	}
	
	/**
	 * Both resources are closed in finally, the stream before the zip it was opened from. An
	 * exception from parsing or from the Element overload still propagates after cleanup.
	 */
	public static SkWExtensionsDescriptor load(File extensionFile) throws Exception {
		
		ZipFile zip = null;
		InputStream is = null;
		try {
			zip = new ZipFile(extensionFile);
			 
			ZipEntry entry = zip.getEntry("extension.xml");
			is = zip.getInputStream(entry);
			SAXBuilder sax = new SAXBuilder();
			// External general and parameter entities and external DTD loading are switched off,
			// so parsing the archive's XML reads only the entry's own content.
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return load(sax.build(is).getRootElement()); 
		} finally {
			EnvironmentUtil.close(is);
			EnvironmentUtil.close(zip);
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPlatformMinVersion() {
		return platformMinVersion;
	}

	public void setPlatformMinVersion(String platformMinVersion) {
		this.platformMinVersion = platformMinVersion;
	}

	public String getBuildTimestamp() {
		return buildTimestamp;
	}

	public void setBuildTimestamp(String buildTimestamp) {
		this.buildTimestamp = buildTimestamp;
	}

	public BigDecimal getVendorId() {
		return vendorId;
	}

	public void setVendorId(BigDecimal vendorId) {
		this.vendorId = vendorId;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public BigDecimal getDefaultModuleLicense() {
		return defaultModuleLicense;
	}

	public void setDefaultModuleLicense(BigDecimal defaultModuleLicense) {
		this.defaultModuleLicense = defaultModuleLicense;
	}

	/**
	 * Returns the live map, not a copy; callers that modify it change this descriptor.
	 */
	public Map<String, LicenseResource> getLicenseResource() {
		return licenseResource;
	}

	/**
	 * Writes the elements in the same order load expects: the header fields, then vendor, then
	 * license-by-resource with its resources. The stored signature is not written.
	 */
	public Document buildDocument() throws Exception {
		
		Document doc = new Document();
		Element extensionElem = new Element("extension");
		doc.setRootElement(extensionElem);

		XMLUtils.addContentElement(extensionElem, "id", id);
		XMLUtils.addContentElement(extensionElem, "description", description);
		XMLUtils.addContentElement(extensionElem, "version", version);
		XMLUtils.addContentElement(extensionElem, "platform-min-version", platformMinVersion);
		// build-timestamp is stamped with the current time at build, not the value that load
		// stored.
		XMLUtils.addContentElement(extensionElem, "build-timestamp", EnvironmentUtil.DATEFORMAT_STD.format(System
			.currentTimeMillis()));
		
		Element vendorElem = new Element("vendor");
		extensionElem.addContent(vendorElem);
		XMLUtils.addContentElement(vendorElem, "id", vendorId);
		XMLUtils.addContentElement(vendorElem, "name", vendorName);
		
		Element licenseByResourceElem = new Element("license-by-resource");
		extensionElem.addContent(licenseByResourceElem);
		XMLUtils.addContentElement(licenseByResourceElem, "default-module", defaultModuleLicense);

		for (LicenseResource resource : licenseResource.values()) {
			Element resourceElem = new Element("resource");
			XMLUtils.addContentElement(resourceElem, "id", resource.getId());
			
			// module is written only when present. Optionals are written one element each, in list
			// order.
			if (resource.getModule() != null) {
				XMLUtils.addContentElement(resourceElem, "module", resource.getModule().toString());
			}
			
			for (BigDecimal optional: resource.getOptionals()) {
				XMLUtils.addContentElement(resourceElem, "optional", optional.toString());
			}
			
			licenseByResourceElem.addContent(resourceElem);
		}
		
		return doc;
	}
}
