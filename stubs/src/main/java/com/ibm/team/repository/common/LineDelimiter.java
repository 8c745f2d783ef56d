// Stand-in for the repository common layer: how stored text content has its line ends converted.
package com.ibm.team.repository.common;

public enum LineDelimiter {
    LINE_DELIMITER_NONE, LINE_DELIMITER_LF, LINE_DELIMITER_CRLF, LINE_DELIMITER_CR, LINE_DELIMITER_PLATFORM
}
