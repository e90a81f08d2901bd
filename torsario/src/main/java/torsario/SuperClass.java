/*
 * Drives a price-and-delivery-time form in a browser through WebDriver, one step per public
 * method, using helpers inherited from Utils. Steps that need data load the shared Properties from
 * a single classpath stream and read one key each: the URL, the origin and destination CEP values,
 * a service type, the packaging or the weight. A test calls the steps in page order: open the URL,
 * fill the fields, pick a service, click Calcular, then run the matching validation, which moves
 * to the result window and checks fixed labels. Every step ends by writing a line through
 * printaLogThread.
 */
package torsario;

import java.io.InputStream;
import java.util.Properties;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

/**
 * One instance owns one stream and one Properties object, and every step method on that instance
 * reads from both.
 */
public class SuperClass extends Utils {
	
   /**
    * The resource is looked up relative to this class's package, so config.properties must sit
    * beside SuperClass under torsario. If it is absent the stream is null, and the first load
    * throws a NullPointerException.
    */
   InputStream input = getClass().getResourceAsStream("config.properties");
   /**
    * load adds keys into this object without clearing it, so keys read by an earlier step stay
    * available to later steps.
    */
   Properties properties = new Properties();
    
	
	public void acessarURLCalculoPrecoPrazoEntregaCorreios(WebDriver driver) throws Exception {
	 
	   // This load reads the stream to its end. Later load calls in other steps find the same
	   // stream exhausted and change nothing, so every step on this instance reads the keys from
	   // the first load.
	   properties.load(input);
       // A missing key makes getProperty return null, and that null is passed on as the URL.
       String url = properties.getProperty (  "url" );
		 		  
		acessarURL(driver, url);
			
		printaLogThread ( "Acesso à URL de Cálculo de Preço e Prazo de Entrega " );
	   
	}
	
	
	public void preencherCEPOrigem (WebDriver driver) throws Exception {
	 
		properties.load(input);
		String cepOrigem = properties.getProperty ("cepOrigem");
		 
		// The form field is found by its name attribute, cepOrigem, which is the same string as
		// the property key.
		escreverTexto ( driver, By.name("cepOrigem"), cepOrigem, "CEP Origem" );
		
		
		printaLogThread ( "Preenche o campo CEP Origem " );
	}
	
	public void preencherCEPDestino ( WebDriver driver ) throws Exception {
		 
		properties.load(input);
		String cepDestino = properties.getProperty ("cepDestino");
		 
		escreverTexto ( driver, By.name("cepDestino"), cepDestino, "CEP Destino" );
		
		printaLogThread ( "Preenche o campo CEP Destino " );
	}
	
	public void selecionarTipoServicoViaInternet ( WebDriver driver ) throws Exception {
		 
		properties.load(input);
		// Service keys are numbered per case: CT005 here, and CT001 to CT004 in the sibling
		// methods. The value is passed to selecionarElementoPorTexto as the text to pick in the
		// servico field, so it must match an option's wording.
		String tipoServico_CT005 = properties.getProperty ("tipoServico_CT005");
		 		
		selecionarElementoPorTexto ( driver, By.name("servico"), tipoServico_CT005, "Tipo de Serviço" );
		
		printaLogThread ( "Seleciona o Tipo de Serviço 'Carta Via Internet' " );
		
	}
	
	public void selecionarTipoServicoCartaRegistrada ( WebDriver driver ) throws Exception {
		 
		properties.load(input);
		String tipoServico_CT001 = properties.getProperty ("tipoServico_CT001");
		 		
		selecionarElementoPorTexto ( driver, By.name("servico"), tipoServico_CT001, "Tipo de Serviço" );
		
		printaLogThread ( "Seleciona o Tipo de Serviço 'Carta Registrada' " );
		
	}



	
	     
	
	public void selecionarTipoServicoCartaSimples ( WebDriver driver ) throws Exception {
		 
		properties.load(input);
		String tipoServico_CT002 = properties.getProperty ("tipoServico_CT002");
		
		selecionarElementoPorTexto ( driver, By.name("servico"), tipoServico_CT002, "Tipo de Serviço" );
		
		printaLogThread ( "Seleciona o Tipo de Serviço 'Carta Simples' " );
		
	}
	        
	public void selecionarTipoServicoImpressoNormal ( WebDriver driver ) throws Exception {
		 
		properties.load(input);
		String tipoServico_CT003 = properties.getProperty ("tipoServico_CT003");
		
		selecionarElementoPorTexto ( driver, By.name("servico"), tipoServico_CT003, "Tipo de Serviço" );
		
		printaLogThread ( "Seleciona o Tipo de Serviço 'Impresso Normal' " );
		
	}	
	
	public void selecionarTipoServicoPAC ( WebDriver driver ) throws Exception {
		 
		properties.load( input );
		String tipoServico_CT004 = properties.getProperty ("tipoServico_CT004");
		
		selecionarElementoPorTexto ( driver, By.name("servico"), tipoServico_CT004, "Tipo de Serviço" );
		
		printaLogThread ( "Seleciona o Tipo de Serviço 'PAC' " );
		
	}
	
	    
      
	
	public void clicarBotaoEnviarDados ( WebDriver driver ) throws Exception {
		
		
		// No property is read here. The button named Calcular is clicked, so the fields and
		// service must already be set for the result to reflect them.
		clicarElemento ( driver, By.name("Calcular"), "Botão 'Enviar dados'" );
		

		printaLogThread ( "Clica no botão 'Enviar Dados' " );
		
        
    }
	
	public void validarConsultaPrecoPrazoEntregaTipoServicoViaInternet ( WebDriver driver ) throws Exception {
		
		properties.load(input);
		String urlResultadoConsulta = properties.getProperty ("urlResultadoConsulta");
		 		
        // Passes urlResultadoConsulta to alterarJanelaPorURL before any check, so the checks below
        // look at the result window and not the form. All five validations use this same key.
        alterarJanelaPorURL ( driver, urlResultadoConsulta );	   
	   
		// The first td is expected to name the chosen service. The three checks after it are
		// repeated in every validation except PAC.
		textoPresentePorElemento ( driver, By.cssSelector("td"), "Carta Via Internet" );
		textoPresentePorElemento ( driver, By.cssSelector("div.tituloimagem > h3"), "Resultado do Cálculo" );
		textoPresentePorElemento ( driver, By.xpath("//tr[3]/th"), "Entrega:" );
		textoPresentePorElemento ( driver, By.xpath("//tr[4]/th"), "Dias de Entrega:" );
		
		printaLogThread ( "Valida a consulta - Preço e Prazo de Entrega - Tipo de Serviço = Carta Via Internet " );
		
	}
	
	public void validarConsultaPrecoPrazoEntregaTipoServicoCartaRegistrada ( WebDriver driver ) throws Exception {
	
		properties.load(input);
		String urlResultadoConsulta = properties.getProperty ("urlResultadoConsulta");
		 		
       alterarJanelaPorURL ( driver, urlResultadoConsulta );	   
	   
		textoPresentePorElemento ( driver, By.cssSelector("td"), "Carta Registrada" );
		textoPresentePorElemento ( driver, By.cssSelector("div.tituloimagem > h3"), "Resultado do Cálculo" );
		textoPresentePorElemento ( driver, By.xpath("//tr[3]/th"), "Entrega:" );
		textoPresentePorElemento ( driver, By.xpath("//tr[4]/th"), "Dias de Entrega:" );
		
		printaLogThread ( "Valida a consulta - Preço e Prazo de Entrega - Tipo de Serviço = Carta Registrada " );
		
	}
	
	public void validarConsultaPrecoPrazoEntregaTipoServicoCartaSimples ( WebDriver driver ) throws Exception {
		properties.load(input);
		String urlResultadoConsulta = properties.getProperty ("urlResultadoConsulta");
		 		
        alterarJanelaPorURL ( driver, urlResultadoConsulta );	   
	   
		textoPresentePorElemento ( driver, By.cssSelector("td"), "Carta Simples" );
		textoPresentePorElemento ( driver, By.cssSelector("div.tituloimagem > h3"), "Resultado do Cálculo" );
		textoPresentePorElemento ( driver, By.xpath("//tr[3]/th"), "Entrega:" );
		textoPresentePorElemento ( driver, By.xpath("//tr[4]/th"), "Dias de Entrega:" );
		
		printaLogThread ( "Valida a consulta - Preço e Prazo de Entrega - Tipo de Serviço = Carta Simples " );
		
	}
	
	public void validarConsultaPrecoPrazoEntregaTipoServicoImpressoNormal ( WebDriver driver ) throws Exception {
		
		properties.load(input);
		String urlResultadoConsulta = properties.getProperty ("urlResultadoConsulta");
		 		
      alterarJanelaPorURL ( driver, urlResultadoConsulta );	   
	   
		// Only the word Impresso is checked here, not the fuller service name used in the log
		// line.
		textoPresentePorElemento ( driver, By.cssSelector("td"), "Impresso" );
		textoPresentePorElemento ( driver, By.cssSelector("div.tituloimagem > h3"), "Resultado do Cálculo" );
		textoPresentePorElemento ( driver, By.xpath("//tr[3]/th"), "Entrega:" );
		textoPresentePorElemento ( driver, By.xpath("//tr[4]/th"), "Dias de Entrega:" );
		
		printaLogThread ( "Valida a consulta - Preço e Prazo de Entrega - Tipo de Serviço = Impresso Normal " );
		
	}

	public void validarConsultaPrecoPrazoEntregaPAC ( WebDriver driver ) throws Exception {
		
		properties.load(input);
		String urlResultadoConsulta = properties.getProperty ("urlResultadoConsulta");
		 		
		alterarJanelaPorURL (driver, urlResultadoConsulta );	   
	   
		// Unlike the other validations, PAC checks no td service name. Its fourth-row header is
		// expected to read Preço do serviço instead of Dias de Entrega:.
		textoPresentePorElemento ( driver, By.cssSelector("div.tituloimagem > h3"), "Resultado do Cálculo" );
		textoPresentePorElemento ( driver, By.xpath("//tr[3]/th"), "Entrega:" );
		textoPresentePorElemento ( driver, By.xpath("//tr[4]/th"), "Preço do serviço" );
		
		printaLogThread ( "Valida a consulta - Preço e Prazo de Entrega - Tipo de Serviço = " + " PAC " );
		
	}

	public void selecionarEmbalagem(WebDriver driver) throws Exception {
	
		properties.load(input);
		String embalagem = properties.getProperty ("embalagem");
		
		// The field name embalagem1 differs from the property key embalagem, so renaming one does
		// not rename the other.
		selecionarElementoPorTexto(driver, By.name("embalagem1"), embalagem, "Embalagem");
		
		printaLogThread ( "Seleciona o tipo de embalagem " );
		
	}
	
	public void marcarTipoCaixaEncomenda(WebDriver driver) throws Exception {
		
		// No property is read. The toggle button is found by its CSS class and clicked once, so
		// calling this twice in one flow clicks it twice.
		clicarElemento(driver, By.cssSelector("button.toggle-check"), "Tipo de caixa (encomenda)");
		
		printaLogThread("Marca a opção 'Tipo de caixa (encomenda)' ");
		
	}
	
	public void selecionarPesoEstimado(WebDriver driver) throws Exception {
		
		properties.load(input);
		// The weight comes from the peso key and is picked by its text in the peso field, in the
		// same way as the service and packaging steps.
		String peso = properties.getProperty ("peso");
		
		selecionarElementoPorTexto(driver, By.name("peso"), peso, "Peso estimado");
		
		printaLogThread ( "Seleciona o peso' " );
		
	}
	
}
