/*
 * Bundles the session with the init, config and start records in one holder. Each field is null
 * until its setter runs, and nothing links the fields to each other.
 */
package com.obnomex.shot.model.dto;

import com.obnomex.shot.model.backend.Session;

public class GameDataDto {

	private Session session;
	private InitDto initDto;
	private ConfigDto configDto;
	private StartDto startDto;

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public InitDto getInitDto() {
		return initDto;
	}

	public void setInitDto(InitDto initDto) {
		this.initDto = initDto;
	}

	public ConfigDto getConfigDto() {
		return configDto;
	}

	public void setConfigDto(ConfigDto configDto) {
		this.configDto = configDto;
	}

	public StartDto getStartDto() {
		return this.startDto;
	}

	public void setStartDto(StartDto startDto) {
		this.startDto = startDto;
	}
}
