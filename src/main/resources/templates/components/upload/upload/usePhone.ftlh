<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width">
<title>上传附件</title>
</head>
<body>
<#if fail??>
<p>${fail}</p>
<#else>
<form action="${springMacroRequestContext.contextPath}/components/upload/upload" method="post" enctype="multipart/form-data">
	<input type="file" name="file" accept="${accept}">
	<input type="hidden" name="uploadType" value="${uploadType}">
	<input type="hidden" name="paramJson" value='{"phone":true,"phoneWsId":"${phoneWsId}"}'>
	<button type="submit">上传</button>
</form>
</#if>
</body>
</html>
