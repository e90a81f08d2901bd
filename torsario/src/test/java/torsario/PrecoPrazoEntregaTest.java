/*
 * Runs the calculator cases end to end. Before the class, it loads config.properties and starts
 * CalculadoraStub on the port of its url setting, and before each test it opens a fresh headless
 * Chromium through chromedriver. Each case opens the page and fills both CEPs in consultar, then
 * picks a service and any extra fields through inherited steps, submits, and validates the result
 * page. The last case checks that validating the wrong service fails, with a message that names
 * the expected service and the element.
 */
package torsario;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

import stubs.CalculadoraStub;

/**
 * The price-and-delivery cases, in headless Chromium against the calculator named in config.properties.
 */
public class PrecoPrazoEntregaTest extends SuperClass {

	private static CalculadoraStub calculadora;
	private WebDriver driver;

	@BeforeClass
	public static void iniciarCalculadora () throws Exception {
		Properties config = new Properties ();
		// A relative resource name is looked up in the torsario package, so config.properties must
		// sit beside this class on the classpath; if it is missing the stream is null and load
		// throws NullPointerException.
		config.load ( PrecoPrazoEntregaTest.class.getResourceAsStream ( "config.properties" ) );
		calculadora = new CalculadoraStub ( config );
	}

	@AfterClass
	public static void pararCalculadora () {
		calculadora.stop ();
	}

	@Before
	public void abrirNavegador () {
		ChromeOptions options = new ChromeOptions ();
		// The fixed binary and driver paths mean the tests run only where Chromium and
		// chromedriver are installed in /usr/bin.
		options.setBinary ( "/usr/bin/chromium" );
		options.addArguments ( "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
				"--disable-background-networking", "--disable-component-update", "--disable-sync" );
		ChromeDriverService service = new ChromeDriverService.Builder ().usingDriverExecutable ( new File ( "/usr/bin/chromedriver" ) ).build ();
		driver = new ChromeDriver ( service, options );
	}

	@After
	public void fecharNavegador () {
		// @After runs after failing tests too, so each test's browser and driver process are
		// ended.
		driver.quit ();
	}

	private void consultar ( ) throws Exception {
		acessarURLCalculoPrecoPrazoEntregaCorreios ( driver );
		preencherCEPOrigem ( driver );
		preencherCEPDestino ( driver );
	}

	@Test
	public void ct001CartaRegistrada () throws Exception {
		consultar ();
		selecionarTipoServicoCartaRegistrada ( driver );
		clicarBotaoEnviarDados ( driver );
		validarConsultaPrecoPrazoEntregaTipoServicoCartaRegistrada ( driver );
	}

	@Test
	public void ct002CartaSimples () throws Exception {
		consultar ();
		selecionarTipoServicoCartaSimples ( driver );
		clicarBotaoEnviarDados ( driver );
		validarConsultaPrecoPrazoEntregaTipoServicoCartaSimples ( driver );
	}

	@Test
	public void ct003ImpressoNormal () throws Exception {
		consultar ();
		selecionarTipoServicoImpressoNormal ( driver );
		clicarBotaoEnviarDados ( driver );
		validarConsultaPrecoPrazoEntregaTipoServicoImpressoNormal ( driver );
	}

	@Test
	public void ct004PAC () throws Exception {
		consultar ();
		selecionarTipoServicoPAC ( driver );
		selecionarEmbalagem ( driver );
		// The stub adds the packaging, box and weight rows to its result only for the service in
		// tipoServico_CT004, so only this case fills those fields.
		marcarTipoCaixaEncomenda ( driver );
		selecionarPesoEstimado ( driver );
		clicarBotaoEnviarDados ( driver );
		validarConsultaPrecoPrazoEntregaPAC ( driver );
	}

	@Test
	public void ct005CartaViaInternet () throws Exception {
		consultar ();
		selecionarTipoServicoViaInternet ( driver );
		clicarBotaoEnviarDados ( driver );
		validarConsultaPrecoPrazoEntregaTipoServicoViaInternet ( driver );
	}

	@Test
	public void validacaoDeOutroServicoFalha () throws Exception {
		consultar ();
		selecionarTipoServicoCartaSimples ( driver );
		clicarBotaoEnviarDados ( driver );
		try {
			validarConsultaPrecoPrazoEntregaTipoServicoCartaRegistrada ( driver );
			// fail throws AssertionError, which the catch below does not take, so a validation
			// that wrongly succeeds still fails the test.
			fail ( "Carta Simples validada como Carta Registrada" );
		} catch ( Exception e ) {
			// Passes only if the message quotes 'Carta Registrada' and names the locator
			// By.cssSelector: td, as the text-wait messages in Utils do; a failure from some other
			// step does not match.
			assertTrue ( e.getMessage (), e.getMessage ().contains ( "'Carta Registrada'" ) && e.getMessage ().contains ( "By.cssSelector: td" ) );
		}
	}
}
