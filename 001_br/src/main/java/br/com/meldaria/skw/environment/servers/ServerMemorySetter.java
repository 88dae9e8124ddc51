package br.com.meldaria.skw.environment.servers;

/**
 * Ajusta a memória do servidor de aplicação.
 */
public interface ServerMemorySetter {
}
