[{"name":"6万金币","socre":"60000","money":"6"},{"name":"12万金币","socre":"120000","money":"12"}]
