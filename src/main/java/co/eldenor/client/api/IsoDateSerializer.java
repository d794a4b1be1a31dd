package co.eldenor.client.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Custom {@link JsonSerializer} to provide ISO dates for JSON transmission.
 */
public class IsoDateSerializer extends JsonSerializer<Date> {

	/**
	 * SimpleDateFormat is not thread-safe, so serialize is synchronized to share this one
	 * instance.
	 */
	private DateFormat formatter;
	
	public IsoDateSerializer() {
		// The Z pattern writes a numeric offset such as +0000, without a colon, in the JVM default
		// time zone.
		this.formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);	
	}
	/**
	 * Writes the {@link Date} formatted as yyyy-MM-dd'T'HH:mm:ss.SSSZ to the JSON output.
	 * 
	 * @param value The {@link Date}
	 * @param generator The JSON output
	 * @param provider The {@link SerializerProvider}
	 * @throws IOException
	 * @throws JsonProcessingException
	 */
    @Override
    public synchronized void serialize(Date value, JsonGenerator generator, SerializerProvider provider)
      throws IOException, JsonProcessingException {

        // A null value would reach format, so callers rely on Jackson handling nulls before this
        // serializer is called.
        generator.writeString(formatter.format(value));
    }
}
