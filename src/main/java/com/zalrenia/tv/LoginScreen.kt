package com.zalrenia.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun LoginScreen(
    code: String,
    freeAccessCode: String,
    loading: Boolean,
    message: String,
    onCodeChange: (String) -> Unit,
    onLogin: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
    ) {
        Image(
            painter = painterResource(R.drawable.channel_logo),
            contentDescription = stringResource(R.string.app_name),
            modifier = Modifier.size(96.dp)
        )
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = code,
            onValueChange = onCodeChange,
            label = { Text("Codigo de acceso") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("code")
        )
        Text("Codigo gratis: $freeAccessCode", style = MaterialTheme.typography.bodySmall)
        Button(onClick = onLogin, enabled = !loading, modifier = Modifier.fillMaxWidth()) { Text("Entrar") }
        if (loading) CircularProgressIndicator()
        if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.primary)
    }
}
