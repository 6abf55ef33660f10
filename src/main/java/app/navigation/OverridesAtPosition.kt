/*
 * Finds the type that declares the member at a cursor position, using the request's file, the
 * source NavigationService gives for that request, and the position.
 */
package app.navigation

import com.altatix.client.request.NavigationRequest
import com.altatix.sourceparser.declaration.DeclaredType
import com.altatix.sourceparser.declaration.MemberOverrides
import com.altatix.sourceparser.usage.UsagePlace
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.Position

internal class OverridesAtPosition(
    private val request: NavigationRequest,
    private val navigation: NavigationService,
    private val position: Position,
) {
    /**
     * The LSP Position's zero-based line and character go into the UsagePlace unchanged, with no
     * conversion.
     */
    suspend fun lookupOverrides(scope: CoroutineScope): DeclaredType? = MemberOverrides.findDeclaringType(
        request.file,
        navigation.sourceFor(request),
        UsagePlace(position.line, position.character),
    )
}
