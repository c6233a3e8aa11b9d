package com.pelrorio.voice.core;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelrorio.voice.java.sanity.SanityChecker;
import com.pelrorio.voice.java.sanity.SanityException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class that wraps {@link ObjectMapper} and
 * performs sanity checks.
 */
public class MessageMapper {

    private final static Logger logger = Logger.getLogger(MessageMapper.class.getSimpleName());
    /**
     * Shared instance; the constructor stays public, so separate mappers with their own debug flag
     * can exist.
     */
    private final static MessageMapper instance = new MessageMapper();

    public static MessageMapper get() {
        return instance;
    }

    /**
     * Affects only the warm-up timing logs.
     */
    public boolean debug = false;

    private final ObjectMapper objectMapper;
    private final SanityChecker sanityChecker;

    /**
     * Create a new MessageMapper with lenient reading that skips null or empty values on write.
     */
    public MessageMapper() {
        objectMapper = new ObjectMapper();
        initializeObjectMapper(objectMapper);
        sanityChecker = new SanityChecker();

        // Makes sanity failures name fields by their @JsonProperty value; unannotated fields yield
        // null.
        sanityChecker.setFieldNameGetter(new SanityChecker.FieldNameGetter() {
            @Override
            public String getFieldName(Field field) {
                JsonProperty jsonProperty = field.getAnnotation(JsonProperty.class);
                if(jsonProperty != null) {
                    return jsonProperty.value();
                }
                return null;
            }
        });
    }

    private void initializeObjectMapper(ObjectMapper objectMapper) {
        // Unknown properties are skipped, so extra fields in a message do not fail parsing.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // This call replaces the NON_NULL setting above. NON_EMPTY also omits nulls, plus empty
        // strings and collections.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Returns an instance of the Class T initialized with
     * the values provided by the json node.
     * @param jsonNode the json node
     * @param clazz the Class to be created based on the json content
     * @return an instance of the Class T
     * @throws com.pelrorio.voice.core.ParseException if anything goes wrong trying
     *          to parse the json content.
     */
    public <T> T read(JsonNode jsonNode, Class<T> clazz) throws ParseException {
        // Every failure below surfaces as ParseException. Null and non-object nodes are rejected
        // before binding.
        try {
            if (jsonNode == null) {
                throw new ParseException("Can't parse a null node");
            }
            if (!jsonNode.isObject()) {
                throw new ParseException("The json node must be an object node");
            }
            // A type mismatch throws IllegalArgumentException, which the catch below wraps.
            T ret = objectMapper.convertValue(jsonNode, clazz);
            if (ret == null) {
                throw new ParseException("Parsed nothing!  Check your input json node to make sure it is valid");
            }
            // Runs only after binding succeeds; a SanityException is wrapped like a binding error.
            sanityChecker.check(ret);
            return ret;
        } catch (IllegalArgumentException | SanityException e) {
            throw new ParseException("Error reading object of type: " + clazz.getSimpleName(), e);
        }
    }

    /**
     * Returns an instance of the Class T initialized with
     * the values provided by the json content in the Reader.
     * @param reader the json content reader
     * @param clazz the Class to be created based on the json content
     * @return an instance of the Class T
     * @throws com.pelrorio.voice.core.ParseException if anything goes wrong trying
     *          to parse the json content.
     */
    public <T> T read(Reader reader, Class<T> clazz) throws ParseException {
        try {
            if (reader == null) {
                throw new ParseException("Can't parse a null reader");
            }
            // Jackson's syntax and mapping errors are IOExceptions, so they are wrapped here as
            // well.
            T ret = objectMapper.readValue(reader, clazz);
            sanityChecker.check(ret);
            return ret;
        } catch (IOException|SanityException e) {
            throw new ParseException("Error reading object of type: " + clazz.getSimpleName(), e);
        }
    }

    /**
     * Returns an instance of the Class T initialized with
     * the values provided by the json content in the string.
     * @param string the json content string
     * @param clazz the Class to be created based on the json content
     * @return an instance of the Class T
     * @throws com.pelrorio.voice.core.ParseException if anything goes wrong trying
     *          to parse the json content.
     */
    public <T> T read(String string, Class<T> clazz) throws ParseException {
        // A null string throws NullPointerException from StringReader, not ParseException.
        return read(new StringReader(string), clazz);
    }


    /**
     * The same inclusion rules apply. A value that does not map to a JSON object throws
     * IllegalArgumentException.
     */
    public ObjectNode writeValueAsNode(Object obj) throws IllegalArgumentException {
        return objectMapper.convertValue(obj, ObjectNode.class);
    }

    public String writeValueAsString(Object obj) throws IllegalArgumentException {
        try {
            // The checked JsonProcessingException is rethrown unchecked.
            return objectMapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the {@link ObjectMapper} used by this MessageMapper.
     * @return the {@link ObjectMapper} used by this MessageMapper.
     */
    public ObjectMapper getObjectMapper() {
        // Returns the live mapper, so configuration changes affect every read and write made
        // through this instance.
        return objectMapper;
    }

    /**
     * Building a reader resolves the type's deserializers early so the first real read is faster;
     * the reader itself is discarded. The time is in wall-clock milliseconds.
     */
    public synchronized void readerWarmUp(Class<?> clazz) {
        long start = getTimestamp();
        getObjectMapper().reader(clazz);
        if(debug) {
            logger.log(Level.INFO, "Warming up for reading '" + clazz.getName() + "' took " + (getTimestamp() - start) + "ms");
        }
    }

    /**
     * Same as readerWarmUp, but for serializers.
     */
    public synchronized void writerWarmUp(Class<?> clazz) {
        long start = getTimestamp();
        getObjectMapper().writerWithType(clazz);
        if(debug) {
            logger.log(Level.INFO, "Warming up for writing '" + clazz.getName() + "' took " + (getTimestamp() - start) + "ms");
        }
    }

    private static long getTimestamp() {
        return System.currentTimeMillis();
    }
}
