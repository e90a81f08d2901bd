/*
 * STAND-IN, not the real thing: a small local replacement for the postal price-and-delivery
 * calculator site that torsario's steps drive. It serves the form and a result page built from what
 * was submitted; it knows no tariffs, so prices and delivery days are left empty.
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CalculadoraStub {

	private final Properties config;
	private final String formPath;
	private final String resultPath;
	private final HttpServer server;

	/**
	 * Serves on the port of the url setting; the form's options come from the same settings.
	 */
	public CalculadoraStub(Properties config) throws IOException {
		this.config = config;
		URI url = URI.create(config.getProperty("url"));
		formPath = url.getPath();
		resultPath = URI.create(config.getProperty("urlResultadoConsulta")).getPath();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals(formPath)) {
			sendPage(ex, form());
		} else if (path.equals(resultPath)) {
			sendPage(ex, result(AuthServerStub.parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
		} else {
			AuthServerStub.send(ex, 404, "");
		}
	}

	private String form() {
		StringBuilder servicos = new StringBuilder();
		for (int i = 1; i <= 5; i++) {
			servicos.append("<option>").append(config.getProperty("tipoServico_CT00" + i)).append("</option>");
		}
		return "<h3>Cálculo de Preço e Prazo de Entrega</h3>"
				+ "<form method=\"post\" action=\"" + config.getProperty("urlResultadoConsulta") + "\" target=\"_blank\">"
				+ "CEP de origem <input type=\"text\" name=\"cepOrigem\"><br>"
				+ "CEP de destino <input type=\"text\" name=\"cepDestino\"><br>"
				+ "Serviço <select name=\"servico\"><option></option>" + servicos + "</select><br>"
				+ "Embalagem <select name=\"embalagem1\"><option></option><option>" + config.getProperty("embalagem") + "</option></select><br>"
				+ "<input type=\"hidden\" name=\"caixa\" value=\"não\">"
				+ "<button type=\"button\" class=\"toggle-check\" onclick=\"var c = this.form.caixa;"
				+ " c.value = c.value == 'sim' ? 'não' : 'sim'; this.textContent = 'Caixa (encomenda): ' + c.value;\">Caixa (encomenda): não</button><br>"
				+ "Peso <select name=\"peso\"><option></option><option>" + config.getProperty("peso") + "</option></select><br>"
				+ "<input type=\"submit\" name=\"Calcular\" value=\"Enviar dados\">"
				+ "</form>";
	}

	private String result(Map<String, String> form) {
		String servico = form.get("servico");
		boolean pac = config.getProperty("tipoServico_CT004").equals(servico);
		return "<div class=\"tituloimagem\"><h3>Resultado do Cálculo</h3></div><table>"
				+ "<tr><th>Serviço:</th><td>" + servico + "</td></tr>"
				+ "<tr><th>Origem:</th><td>" + form.get("cepOrigem") + "</td></tr>"
				+ "<tr><th>Entrega:</th><td>" + form.get("cepDestino") + "</td></tr>"
				+ "<tr><th>" + (pac ? "Preço do serviço" : "Dias de Entrega:") + "</th><td></td></tr>"
				+ (pac ? "<tr><th>Embalagem:</th><td>" + form.get("embalagem1") + "</td></tr>"
						+ "<tr><th>Caixa (encomenda):</th><td>" + form.get("caixa") + "</td></tr>"
						+ "<tr><th>Peso:</th><td>" + form.get("peso") + "</td></tr>" : "")
				+ "</table>";
	}

	private static void sendPage(HttpExchange ex, String body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		AuthServerStub.send(ex, 200, "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>" + body + "</body></html>");
	}
}
