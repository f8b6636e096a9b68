/*
 * Describes what a tap or selection in a web page hit: a hit type, the selected text or target
 * value, and the item ids of the system selection menu held in a MenuActionIds. The create factory
 * maps the page script's selection type, so "range" becomes TEXT, "caret" becomes CARET and
 * anything else UNKNOWN. The predicates call one another to decide which custom menu entries
 * apply. Several return a Boolean that is null when the answer cannot be decided, for example when
 * no system menu was captured, and callers here check for null or a guarding condition before
 * unboxing. Only currentValue is set after construction.
 */
package ixnotec.best.browser;

import java.util.regex.Pattern;

import ixnotec.best.browser.util.UrlUtils;
import ixnotec.best.browser.util.WebPageHelper;

public class HitTestInfo {

	/**
	 * The system context menu actions available for this hit, or null if there is no system menu
	 */
	private final MenuActionIds menuContext;

	/**
	 * See {@link #getValue()}
	 */
	private final String value;

	/**
	 * A description of the hit-item
	 */
	private final String description;

	/**
	 * Fixed at construction and consulted by almost every predicate, so it decides most
	 * classifications before the value or menu ids are looked at.
	 */
	private final HitType type;

	/**
	 * Value set after creation
	 */
	private String currentValue;

	/**
	 * @see #getTimestamp()
	 */
	private final Long timestamp;

	/**
	 * Kept lowercased by create and read only by toString.
	 */
	private String jsSelType;

	public HitTestInfo(HitType type, String value, String description, MenuActionIds menuContext, String jsSelType, Long timestamp) {
		this.type = type;
		this.value = value;
		this.description = description;
		this.menuContext = menuContext;
		this.jsSelType = jsSelType;
		this.timestamp = timestamp;
	}

	/**
	 * Null value and type both become empty strings, and the type is lowercased, so "Caret" gives
	 * CARET and "None" gives UNKNOWN; the description is always empty for objects built here.
	 */
	public static HitTestInfo create(String jsSelectionType, String value, MenuActionIds menuContext, Long timestamp) {
		if (value == null) {
			value = "";
		}
		if (jsSelectionType == null) {
			jsSelectionType = "";
		}
		jsSelectionType = jsSelectionType.toLowerCase();
		HitTestInfo.HitType typeToGive;
		switch (jsSelectionType) {
			case "range":
				typeToGive = HitType.TEXT;
				break;
			case "caret":
				typeToGive = HitType.CARET;
				break;
			default:
				typeToGive = HitType.UNKNOWN;
				break;
		}
		return new HitTestInfo(typeToGive, value, "", menuContext, jsSelectionType, timestamp);
	}

	public boolean isImage() { return type == HitType.IMAGE; }
	public boolean isHyperlink() { return type == HitType.HYPERLINK; }

	/**
	 * Never null in practice, since it is built from two plain boolean results.
	 */
	public Boolean isNumber() {
		return isText() && WebPageHelper.isNumeric(value);
	}

	/**
	 * @returns true if selection is empty
	 */
	public Boolean isBlank() {
		// The checks run in a fixed order: link and image types are never blank, UNKNOWN is always
		// blank, and only then does a missing menu give null. Example: TEXT with value "" and copy
		// id 5 is blank, while value "abc" is not.
		if (isMediaType()) {
			// still counts as a selection
			return false;
		}
		if (getType() == HitType.UNKNOWN) {
			return true;
		}
		if (getMenuContext() == null) {
			return null;
		}
		return value.equals("") && getMenuContext().getCopyActionId() > 0;
	}

	public Boolean isPossiblyTextLink() {
		// The menu null check must come first, because isBlank can only return null when the menu
		// is missing, so the short-circuit keeps the unboxing from failing.
		if (getMenuContext() == null || isBlank()) {
			return null;
		}
		Boolean searchable = isSearchable();
		// A possible text link is copyable, not a searchable alphabetic word and not a number.
		return getMenuContext().getCopyActionId() > 0 && (searchable == null || !searchable) && !isNumber();
	}

	private boolean matchesEmailPattern() {
		// An EMAIL_LINK hit matches without any pattern test; text hits are checked on their
		// trimmed value.
		return getType() == HitType.EMAIL_LINK || (isText() && value.trim().matches("^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$"));
	}

	/**
	 * If a system version of the selected text is copyable it is text
	 */
	public boolean isText() {
		// TEXT is always text. A CARET with a non-blank value is not, but a CARET that is blank
		// falls through to the menu test, so an empty caret in a menu with a copy item counts as
		// text.
		if (this.type == HitType.TEXT) {
			return true;
		} else if (this.type == HitType.CARET && isBlank() != null && !isBlank()) {
			return false;
		} else if (getMenuContext() != null) {
			return getMenuContext().getCopyActionId() > 0;
		} else {
			return false;
		}
	}


	public boolean hasCutAction() { return getMenuContext() != null && getMenuContext().getCutActionId() > 0; }

	public boolean isVideo() {
		return getType() == HitType.VIDEO;
	}

	public Boolean isSearchable() {
		// Blank selections give null so callers can tell "nothing selected" from "selected but not
		// searchable".
		if (isBlank() != null && isBlank()) {
			return null;
		}
		return isText()
		    && WebPageHelper.isAlphabetic(value)
		    && !WebPageHelper.isNumeric(value);
	}

	public void setCurrentValue(String value) {
		this.currentValue = value;
	}

	public boolean hasAutoFillAction() {
		return menuContext != null && menuContext.getAutoFillActionId() > 0;
	}

	public boolean isActionable() {
		return isText() || getType() == HitType.HYPERLINK || getType() == HitType.EMAIL_LINK || isTelephone();
	}

	public boolean canCut() {
		return getMenuContext() != null && getMenuContext().getCutActionId() > 0;
	}

	public boolean isImageOrVideo() { return isImage() || isVideo(); }

	public boolean isEmailAddress() { return matchesEmailPattern(); }

	public boolean shouldShowCallMenu() {
		// A null answer is treated as not a text link.
		boolean possiblyTextLink = isPossiblyTextLink() != null && isPossiblyTextLink();
		// Because && binds tighter than ||, a streamable video alone is enough; otherwise the hit
		// must be a possible text link or an image that is neither an email, nor cuttable, nor a
		// phone number.
		return ((isVideo() && UrlUtils.isStreamableVideoUrl(getValue())) ||
		    !matchesEmailPattern() && !hasCutAction() &&
		    ((possiblyTextLink) || isImage()) && !isTelephone());
	}

	public boolean shouldShowSearchMenu() {
		return !(isBlank() != null && isBlank()) && (isSearchable() != null ? isSearchable() : false);
	}

	public boolean isMediaOrLink() {
		return isImage() || isHyperlink() || isVideo();
	}

	public boolean isEditable() {
		// A caret always counts as editable; any other hit needs a paste item in the system menu.
		return type == HitType.CARET || (getMenuContext() != null && getMenuContext().getPasteActionId() > 0);
	}

	public boolean isLinkOrVideo() {
		return isHyperlink() || isVideo();
	}

	public boolean isPlayableVideoOrLink() {
		if (isVideo() && UrlUtils.isStreamableVideoUrl(getValue())) {
			return true;
		}
		return isHyperlink();
	}

	public boolean isTelephone() {
		// Only a TELEPHONE_LINK or non-empty TEXT hit qualifies; CARET hits are never treated as
		// phone numbers.
		if (type.equals(HitType.TELEPHONE_LINK)) {
			return true;
		}
		if ((!value.equals("") && type.equals(HitType.TEXT))) {
			// All spaces are stripped first, so "555 123 4567" becomes "5551234567" and matches
			// the first pattern as 3, 3 and 4 digits.
			String val = value.trim().replace(" ", "");
			// The list is broad: short values such as "911" and any digit run with hyphens also
			// match.
			String[] patterns = {
			  "^(\\+\\d{1,3}( )?)?((\\(\\d{3}\\))|\\d{3})[- .]?\\d{3}[- .]?\\d{4}$",
			  "^(\\+\\d{1,3}( )?)?(\\d{3}[ ]?){2}\\d{3}$",
			  "^(\\+\\d{1,3}( )?)?(\\d{3}[ ]?)(\\d{2}[ ]?){2}\\d{2}$",
			  "^\\d{3}[- .]?\\d{4}$",
			  "^\\d{3,4}$",
			  "^\\+\\d{2}\\(\\d{1}\\)\\d{5,12}$",
			  "^\\+[0-9-]*$", "^[0-9][0-9-]*$", "^\\(\\d{1,3}\\)/[0-9][0-9-]*$"
			};
			for (String regex : patterns) {
				// Each pattern is compiled again on every call, and the first match ends the loop.
				if (Pattern.compile(regex).matcher(val).matches()) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public boolean isNumberNotPhone() {
		Boolean number = isNumber();
		if (number == null) {
			return false;
		}

		// A value starting with "+" that also matches a phone pattern is not reported as a number.
		if (value.trim().startsWith("+") && isTelephone()) {
			return false;
		}
		return number;
	}

	/**
	 * Links, images, e-mails, numbers, phones and videos give true. Anything else is true only when
	 * it may be a text link and has no cut action.
	 */
	public boolean isPlainText() {
		boolean result = true;
		if (!isHyperlink() && !isImage() && !matchesEmailPattern()
		    && !(isNumber() != null && isNumber()) && !isTelephone()
		    && !this.isVideo()) {
			Boolean possiblyTextLink = isPossiblyTextLink();
			if (hasCutAction() || possiblyTextLink == null || !possiblyTextLink) {
				result = false;
			}
		}
		return result;
	}

	public boolean isLongPhoneNumber() {
		// Values under three characters are rejected before any pattern runs; the length counts
		// the untrimmed value, so "12" gives false.
		if (value.length() < 3) {
			return false;
		}
		return isTelephone();
	}

	public boolean isSearchableText() {
		Boolean number = isNumber();
		// Searchable text is copyable text with no cut item that is not a number, email address or
		// phone number.
		return !hasCutAction() && isText() && (number == null || !number) && !matchesEmailPattern() && !isTelephone();
	}

	public boolean isTextSelection() {
		// isBlank is unboxed only after its null check, so a missing menu gives false rather than
		// failing.
		return !matchesEmailPattern() && !hasCutAction() && (isText() || isImage()) && isBlank() != null && !isBlank();
	}

	public boolean canSelectAll() {
		// Select-all is offered only where a cut item also exists, which excludes read-only page
		// text.
		return getType() != HitType.CARET && getMenuContext() != null
		    && getMenuContext().getSelectAllActionId() > 0 && hasCutAction();
	}

	public String getDescription() {
		return description;
	}

	public String getCurrentValue() {
		return currentValue;
	}

	@Override
	public String toString() {
		return "(" + timestamp + ") type = " + type
		    + "; this.value = " + value
		    + "; this.description = " + description + "; this.selTypeAccordingToJs = " + jsSelType + ";"
		    + "\n" + (menuContext != null ? " - CONTEXT: " + menuContext.toString() : "NO SYSTEM MENU");
	}

	public MenuActionIds getMenuContext() {
		return menuContext;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public HitType getType() { return type; }

	public int getAbbreviationResId() {
		// Types other than image, link and video fall through to 0, meaning no abbreviation
		// resource.
		switch (type) {
			case IMAGE:
				return R.string.image_ABBR;
			case HYPERLINK:
				return R.string.link_ABBR;
			case VIDEO:
				return R.string.video_ABBR;
		}
		return 0;
	}

	/**
	 * The selected text or the target of the hit
	 */
	public String getValue() {
		return value;
	}

	/**
	 * True for hit types that are links or images
	 */
	public boolean isMediaType() {
		return getType() == HitType.IMAGE
			    || getType() == HitType.HYPERLINK
			    || getType() == HitType.EMAIL_LINK
			    || getType() == HitType.TELEPHONE_LINK;
	}

	/**
	 * CARET and UNKNOWN are what create produces for the script types "caret" and anything
	 * unrecognised.
	 */
	public enum HitType {
		/**
		 * Plain text
		 */
		TEXT,

		/**
		 * Image
		 */
		IMAGE,

		HYPERLINK,
		EMAIL_LINK,
		VIDEO,
		TELEPHONE_LINK,

		CARET,
		UNKNOWN

	}

}
