/*
 * Applies one CORS rule to every path, allowing only the origins of the three configured page
 * URLs.
 */
package app;

import java.net.URI;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebMvc
public class WebConfig implements WebMvcConfigurer {

    // the web pages opened for the app options: only their origins may call the local endpoints
    @Value("${custom.server.ui}")
    private String uiUrl;
    @Value("${custom.server.offset}")
    private String offsetUrl;
    @Value("${custom.server.change_info_cust}")
    private String changeInfoCustUrl;

    @Override
    public void addCorsMappings(CorsRegistry registry) {
        registry.addMapping("/**").allowedOrigins(Stream.of(uiUrl, offsetUrl, changeInfoCustUrl).map(URI::create)
                .map(uri -> uri.getScheme() + "://" + uri.getRawAuthority()).toArray(String[]::new));
    }
}
