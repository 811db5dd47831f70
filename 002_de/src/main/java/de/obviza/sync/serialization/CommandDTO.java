package de.obviza.sync.serialization;

import com.google.gson.annotations.SerializedName;

import de.obviza.sync.domain.Content;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of a sync request or response: a list of commands, applied in order.
 */
public class CommandDTO {
	@SerializedName("commandList")
	private List<Command<Content>> commandList = new ArrayList<Command<Content>>();

	public void addCommand(Content content, OperationType operationType) {
		commandList.add(new Command<Content>(content, operationType));
	}

	/**
	 * @return the list itself (of Command&lt;Content&gt;), so callers may remove commands from it
	 */
	@SuppressWarnings("rawtypes")
	public List getCommandList() {
		return commandList;
	}
}
