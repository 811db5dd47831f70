/*
 * Converts CommandDTOs to and from JSON with one shared Gson instance. Writing turns each command
 * into an object tagged with its content's simple class name; reading looks that name up in the
 * package of Content and lets Gson fill an instance of the class found. Each content class must
 * therefore live in that package under a unique simple name. The static size method uses the same
 * instance, so the domain classes measure themselves by their JSON length under the same rules.
 */
package de.obviza.sync.serialization;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.obviza.sync.domain.Content;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;

/**
 * JSON form of the sync traffic. A command is {"type": simple class name of its content (a class of
 * de.obviza.sync.domain), "operationType": "UPDATE_CREATE"|"DELETE", "content": {...}}; dates are
 * milliseconds since 1970; fields marked {@link Skip} are left out.
 */
public class JsonSerializer {

	private static final Gson GSON = new GsonBuilder()
			.disableHtmlEscaping()
			.registerTypeHierarchyAdapter(Date.class, new DateAdapter().nullSafe())
			.registerTypeHierarchyAdapter(Command.class, new CommandAdapter())
			.setExclusionStrategies(new ExclusionStrategy() {
				@Override
				public boolean shouldSkipField(FieldAttributes field) {
					return field.getAnnotation(Skip.class) != null;
				}

				@Override
				public boolean shouldSkipClass(Class<?> clazz) {
					return false;
				}
			})
			.create();

	/**
	 * @return the JSON, or "{}" when the DTO has no commands
	 */
	public String serialize(CommandDTO dto) {
		// An empty DTO becomes "{}" rather than {"commandList":[]}; reading "{}" back gives a DTO
		// with the empty list from the field initializer.
		return dto.getCommandList().isEmpty() ? "{}" : GSON.toJson(dto);
	}

	/**
	 * @return the DTO, or null for an empty text
	 */
	public CommandDTO deserialize(String json) {
		// Gson builds the DTO through its no-argument constructor, so a JSON object without
		// commandList still yields an empty, non-null list.
		return GSON.fromJson(json, CommandDTO.class);
	}

	/**
	 * @return the length of the object's JSON
	 */
	public static int size(Object object) {
		// Counts UTF-16 characters, not bytes: a question "Äpfel" adds 5 to the size, though its
		// UTF-8 form takes 6 bytes.
		return GSON.toJson(object).length();
	}

	private static class DateAdapter extends TypeAdapter<Date> {
		@Override
		public void write(JsonWriter out, Date date) throws IOException {
			// A Date one second after the epoch is written as the number 1000.
			out.value(date.getTime());
		}

		@Override
		public Date read(JsonReader in) throws IOException {
			// nextLong also takes the number as a quoted string and throws when the value is not
			// an integral number.
			return new Date(in.nextLong());
		}
	}

	private static class CommandAdapter implements com.google.gson.JsonSerializer<Command<?>>, JsonDeserializer<Command<?>> {
		@Override
		public JsonElement serialize(Command<?> command, Type type, JsonSerializationContext context) {
			JsonObject json = new JsonObject();
			// getSimpleName drops the package, so the reader must find the class again in the
			// Content package.
			json.addProperty("type", command.getContent().getClass().getSimpleName());
			json.add("operationType", context.serialize(command.getOperationType()));
			json.add("content", context.serialize(command.getContent()));
			return json;
		}

		@Override
		public Command<?> deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
			JsonObject json = element.getAsJsonObject();
			String contentType = json.get("type").getAsString();
			Class<?> contentClass;
			try {
				contentClass = Class.forName(Content.class.getPackage().getName() + "." + contentType);
			} catch (ClassNotFoundException e) {
				throw new JsonParseException("Unknown content type: " + contentType, e);
			}
			// A class of that package that is not Content, such as "DomainBase", is refused here,
			// so only payload types can be created from a name.
			if (!Content.class.isAssignableFrom(contentClass)) {
				throw new JsonParseException("Not a content type: " + contentType);
			}
			// Gson fills the concrete class found above, so a "Card" entry yields a Card with its
			// fields set from "content".
			Content content = context.deserialize(json.get("content"), contentClass);
			OperationType operationType = context.deserialize(json.get("operationType"), OperationType.class);
			return new Command<Content>(content, operationType);
		}
	}
}
