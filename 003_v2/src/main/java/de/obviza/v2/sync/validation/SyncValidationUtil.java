package de.obviza.v2.sync.validation;

import de.obviza.sync.serialization.CommandDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for validating sync traffic data.
 * <p>
 * For the following use-cases:
 * <ul>
 * <li>
 * POST - business objects are created with local id, not UUID,
 * </li>
 * <li>
 * PUT/DELETE - business object can be modified or deleted,
 * </li>
 * </ul>
 *
 */
public class SyncValidationUtil {
	private static final boolean ENABLED = true;

	private static final Logger logger = LoggerFactory
			.getLogger( SyncValidationUtil.class );

	private SyncValidationUtil() {
	}

	/**
	 * Static method which validates a {@link CommandDTO} receives from the
	 * client. It ensures that the data is well formed for the server and than
	 * the further processing of the commands can be done.
	 *
	 * @param cDto
	 *            {@link CommandDTO}
	 * @param postRequest
	 *            if from POST
	 */
	public static synchronized void validateCommands( CommandDTO cDto,
                                                      boolean postRequest, String ownerId ) {
		if (cDto == null || cDto.getCommandList() == null || cDto.getCommandList()
				.size() <= 0)
			return;

		ValidationStrategy strategy = null;

		if (postRequest) {
			strategy = new PostValidationStrategy( cDto, ownerId );
		} else {
			strategy = new PutDeleteValidationStrategy( cDto, ownerId );
		}

		strategy.validate( cDto );
	}
}
