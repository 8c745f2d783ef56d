package com.ibm.team.workitem.client;

import com.ibm.team.workitem.common.internal.valueset.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.ValueProviderTestResultDTO;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.ValueSetDTO;

/**
 * Result of a test of a value provider.
 * 
 */
public class ValueProviderTestResult {

	/**
	 * Both fields may be null; the log is null when the test succeeded.
	 */
	private String fLog;
	private ValueSetDTO fValueSet;

	public ValueProviderTestResult(String log, ValueSetDTO valueSet) {
		fLog = log;
		fValueSet = valueSet;
	}

	/**
	 * Used only by fromDTO, which fills the fields directly.
	 */
	private ValueProviderTestResult() {
		
	}
	
	/**
	 * Returns the log of the test status. Can be displayed to enable a debug.
	 * @return the log or <code>null</code> when the test went well.
	 */
	public String getLog() {
		return fLog;
	}

	/**
	 * Returns the current values or <code>null</code> when it is unknown if the values would be usable the provider is not yet defined. 
	 * @return the value
	 */
	public ValueSetDTO getValueSet() {
		return fValueSet;
	}

	/**
	 * Converts this value provider test result to a DTO.
	 * @return this value provider test result as DTO
	 */
	public ValueProviderTestResultDTO toDTO() {
		// The value set is passed over as the same object, so the DTO and this result refer to one
		// instance.
		ValueProviderTestResultDTO dto = RcpFactory.eINSTANCE.createValueProviderTestResultDTO();
		dto.setLog(fLog);
		dto.setValueSet(fValueSet);
		return dto;
	}

	/**
	 * creates a new value provider test result from DTO.
	 * @param dto the DTO
	 * @return a new value provider test result.
	 */
	public static ValueProviderTestResult fromDTO(ValueProviderTestResultDTO dto) {
		// The DTO must be non-null; its log and value set are taken over as they are.
		ValueProviderTestResult result = new ValueProviderTestResult();
		result.fLog= dto.getLog();
		result.fValueSet= dto.getValueSet();
		return result;
	}

}
