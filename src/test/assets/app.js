console.log('asset');
