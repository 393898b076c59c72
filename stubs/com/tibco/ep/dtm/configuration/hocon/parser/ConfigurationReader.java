// Stand-in for the node runtime's reader of HOCON configuration files.
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * Reads a configuration file, with name, version, type and configuration { Root { ... } }, into a
 * new {@link Version} holding an instance of type.Root for each root. Each root must have a schema,
 * type/Root.schema, among the paths that the registered {@link SchemaInfoProvider}s give, and each
 * of its objects may hold only the properties that the schema lists for the object's class.
 */
public final class ConfigurationReader {

    private ConfigurationReader() {
    }

    public static Version read(final Path file) throws ConfigurationException {
        try {
            com.typesafe.config.Config hocon = ConfigFactory.parseString(Files.readString(file)).resolve();
            String type = hocon.getString("type");
            Set<String> schemaPaths = new HashSet<>();
            for (SchemaInfoProvider provider : ServiceLoader.load(SchemaInfoProvider.class)) {
                schemaPaths.addAll(provider.getSchemaResourcePaths());
            }
            List<Config> configs = new ArrayList<>();
            for (java.util.Map.Entry<String, ConfigValue> root : hocon.getObject("configuration").entrySet()) {
                String schemaPath = type.replace('.', '/') + "/" + root.getKey() + ".schema";
                if (!schemaPaths.contains(schemaPath)) {
                    throw new ConfigurationException(MessageFormat.format("unknown configuration type {0}.{1}", type, root.getKey()));
                }
                com.typesafe.config.Config schema = ConfigFactory.parseResources(schemaPath);
                configs.add(readObject(Class.forName(type + "." + root.getKey()), (ConfigObject) root.getValue(), schema));
            }
            return new Version(hocon.getString("name"), type, hocon.getString("version"), configs);
        } catch (ConfigException | ReflectiveOperationException | ClassCastException | java.io.IOException e) {
            throw new ConfigurationException(MessageFormat.format("cannot read configuration file {0}: {1}", file, e.getMessage()), e);
        }
    }

    private static Config readObject(final Class<?> clazz, final ConfigObject object, final com.typesafe.config.Config schema)
            throws ConfigurationException, ReflectiveOperationException {
        ConfigObject declared = schema.getObject(clazz.getSimpleName());
        var constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        Config instance = (Config) constructor.newInstance();
        for (java.util.Map.Entry<String, ConfigValue> entry : object.entrySet()) {
            if (!declared.containsKey(entry.getKey())) {
                throw new ConfigurationException(MessageFormat.format("property {0} is not declared for {1} in the schema", entry.getKey(), clazz.getSimpleName()));
            }
            Field field = clazz.getDeclaredField(entry.getKey());
            field.setAccessible(true);
            field.set(instance, readValue(field, entry.getValue(), schema));
        }
        return instance;
    }

    /**
     * Converts the value to the field's type: String, long, an enum by name, String[], a
     * Configuration, or a Map of String or String[] values.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(final Field field, final ConfigValue value, final com.typesafe.config.Config schema)
            throws ConfigurationException, ReflectiveOperationException {
        Class<?> type = field.getType();
        com.typesafe.config.Config wrapped = value.atKey("value");
        if (type == long.class) {
            return wrapped.getLong("value");
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<? extends Enum>) type, wrapped.getString("value"));
        } else if (type == String[].class) {
            return wrapped.getStringList("value").toArray(new String[0]);
        } else if (Configuration.class.isAssignableFrom(type)) {
            return readObject(type, (ConfigObject) value, schema);
        } else if (type == Map.class) {
            boolean arrays = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] == String[].class;
            Map<Object> map = new Map<>();
            for (java.util.Map.Entry<String, ConfigValue> entry : ((ConfigObject) value).entrySet()) {
                com.typesafe.config.Config element = entry.getValue().atKey("value");
                map.put(entry.getKey(), arrays ? element.getStringList("value").toArray(new String[0]) : element.getString("value"));
            }
            return map;
        }
        return wrapped.getString("value");
    }
}
