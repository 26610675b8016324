/*
 * Registers AtlassianRdbmsSchemaModuleDescriptor as the handler for rdbms-schema elements in
 * plugin descriptors. ModuleType exports it as a ListableModuleDescriptorFactory, and Named makes
 * it a scanned component whose host container is injected.
 */
package cloud.tormevex.rdbms.schema.module;

import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.osgi.external.ListableModuleDescriptorFactory;
import com.atlassian.plugin.osgi.external.SingleModuleDescriptorFactory;
import com.atlassian.plugin.spring.scanner.annotation.export.ModuleType;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates {@link AtlassianRdbmsSchemaModuleDescriptor}
 */
@ModuleType(ListableModuleDescriptorFactory.class)
@Named
public class AtlassianRdbmsSchemaModuleFactory extends SingleModuleDescriptorFactory<AtlassianRdbmsSchemaModuleDescriptor>
{
    private static final Logger log = LoggerFactory.getLogger(AtlassianRdbmsSchemaModuleFactory.class);

    @Inject
    public AtlassianRdbmsSchemaModuleFactory(final HostContainer hostContainer)
    {
        // The host container creates one descriptor instance for each rdbms-schema element and
        // supplies that descriptor's constructor dependencies.
        super(hostContainer, AtlassianRdbmsSchemaModuleDescriptor.ELEM_SCHEMA, AtlassianRdbmsSchemaModuleDescriptor.class);
        log.debug("constructing");
    }


}
