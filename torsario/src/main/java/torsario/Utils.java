package torsario;

import java.time.Duration;

import org.openqa.selenium.By;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Selenium steps shared by the test classes: each one waits while the page may still be loading.
 */
public class Utils {

	// How long each step waits for the page.
	static final Duration ESPERA = Duration.ofSeconds ( 10 );

	/**
	 * Waits for the condition; when it does not hold in time, throws an exception that names what
	 * was waited for.
	 */
	<T> T esperar ( WebDriver driver, ExpectedCondition<T> condicao, String descricao ) throws Exception {
		try {
			return new WebDriverWait ( driver, ESPERA ).until ( condicao );
		} catch ( TimeoutException e ) {
			throw new Exception ( descricao, e );
		}
	}

	public void acessarURL ( WebDriver driver, String url ) {
		driver.get ( url );
	}

	public void escreverTexto ( WebDriver driver, By by, String texto, String nomeCampo ) throws Exception {
		WebElement campo = esperar ( driver, ExpectedConditions.visibilityOfElementLocated ( by ), "Campo '" + nomeCampo + "' não encontrado: " + by );
		campo.clear ();
		campo.sendKeys ( texto );
	}

	public void selecionarElementoPorTexto ( WebDriver driver, By by, String texto, String nomeCampo ) throws Exception {
		WebElement campo = esperar ( driver, ExpectedConditions.presenceOfElementLocated ( by ), "Campo '" + nomeCampo + "' não encontrado: " + by );
		new Select ( campo ).selectByVisibleText ( texto );
	}

	public void clicarElemento ( WebDriver driver, By by, String nomeElemento ) throws Exception {
		esperar ( driver, ExpectedConditions.elementToBeClickable ( by ), "Elemento '" + nomeElemento + "' não clicável: " + by ).click ();
	}

	/**
	 * Switches to the open window whose URL starts with url, waiting for it to open.
	 */
	public void alterarJanelaPorURL ( WebDriver driver, String url ) throws Exception {
		esperar ( driver, d -> {
			for ( String janela : d.getWindowHandles () ) {
				if ( d.switchTo ().window ( janela ).getCurrentUrl ().startsWith ( url ) ) {
					return true;
				}
			}
			return false;
		}, "Nenhuma janela aberta em " + url );
	}

	public void textoPresentePorElemento ( WebDriver driver, By by, String texto ) throws Exception {
		esperar ( driver, ExpectedConditions.textToBePresentInElementLocated ( by, texto ), "Texto '" + texto + "' não encontrado em " + by );
	}

	public void printaLogThread ( String mensagem ) {
		System.out.println ( "[" + Thread.currentThread ().getName () + "] " + mensagem );
	}
}
